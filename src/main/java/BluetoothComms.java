/*
 * Runs a Bluetooth serial link between two devices as a byte-coded state machine on its own
 * thread, which run steps about every 100 ms. One side advertises a service and waits as host. The
 * other side discovers devices, then either searches their services or probes RFCOMM channels
 * directly, and connects; both sides then open their streams in state 65. A message is a sequenced
 * header carrying a two-byte length, then data chunks of up to 100 bytes, each acknowledged by a
 * five-byte 'O','K' status carrying the sequence number; unacknowledged frames are resent every 2
 * s, and 60 s without progress drops to state -1. After connecting, the host sends a 'PACK'
 * handshake and the client answers 'MATCH' or streams its pack data in chunks; both then idle in
 * state 4, where sendData hands bytes to the sender and pollPacket returns received packets.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Also the DiscoveryListener for inquiry and service search. Its callbacks arrive on threads
 * outside the worker loop and steer it only by writing state and searchStartTime.
 */
public final class BluetoothComms implements DiscoveryListener, Runnable
{
	/**
	 * Time of the last sign of progress; the send and receive loops give up with state -1 once it
	 * is 60 s old.
	 */
	private long lastFrameTime = -1;
	
	private Thread thread = null;
	/**
	 * Volatile so that closeConnections, called from another thread, ends the run loop.
	 */
	private volatile boolean stopRequested = false;
	
	/**
	 * Last sequence number accepted from the peer; an incoming frame is taken only when its number
	 * is exactly one more than this.
	 */
	public int recvSeq = 5242880;
	/**
	 * Sequence number for the next outgoing header or chunk, advanced once per acknowledged frame.
	 */
	public int sendSeq = 5242880;
	/**
	 * Position in chunks during a pack transfer; 0 means the chunk-count packet is next, and n
	 * means chunks[n-1] is next.
	 */
	public int chunkIndex = 0;
	/**
	 * Pack data being sent (state 69) or assembled (state 70); null outside a transfer.
	 */
	private byte[][] chunks;

	/**
	 * Current state of the machine; negative values mean failure, and values of 64 and above are
	 * internal steps that getMode reports as 3.
	 */
	private byte state = 0;

	/**
	 * Devices found by the inquiry, kept index-aligned with deviceNames so that selectDevice(i)
	 * picks the device shown as name i.
	 */
	private Vector discoveredDevices;
	private Vector deviceNames;

	public int deviceCount = 0;
	private UUID serviceUuid;
	private String uuidString;
	private String serviceUrl;
	private StreamConnection clientConnection;
	private LocalDevice localDevice = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private StreamConnectionNotifier notifier = null;
	private ServiceRecord serviceRecord = null;
	private DiscoveryAgent discoveryAgent = null;

	/**
	 * Received packets in arrival order, filled by readPacket and drained by pollPacket.
	 */
	public Vector packetQueue = new Vector();
	/**
	 * Payload for the next send in states 7 and 67; cleared once every chunk is acknowledged.
	 */
	public byte[] outgoingData = null;
	int frameCounter = 0;
	int previousState = 0;
	/**
	 * Set only on the side that accepted the connection; it decides whether state 65 sends the
	 * handshake or waits for one.
	 */
	boolean isHost = false;
	/**
	 * Starts 4 s in the past so that the first needsResend check already passes.
	 */
	long lastSendTime = System.currentTimeMillis() - 4000L;

	/**
	 * Cached result of getDeviceNames, reused while its length matches the number of discovered
	 * devices.
	 */
	private String[] deviceNameCache = null;
	
	private RemoteDevice selectedDevice;

	/**
	 * Id returned by searchServices, kept so that the timeout and servicesDiscovered can cancel
	 * that search.
	 */
	private int searchTransactionId;

	private long searchStartTime;

	/**
	 * Number of timed-out service searches; once above zero, startServiceSearch probes channels
	 * directly instead.
	 */
	private int searchRetries = 0;


	/**
	 * Static, so once the platform has reported a BluetoothStateException every later instance
	 * also skips SDP search.
	 */
	private static boolean bluetoothUnavailable = false;

	/**
	 * The starting state picks the role (case 1 starts an inquiry, case 2 waits as host). The
	 * service UUID is built by joining two hex hash strings; the host stores the same string in
	 * its service record, and servicesDiscovered matches on it. The worker thread starts
	 * immediately, and any failure during setup is swallowed.
	 */
	public BluetoothComms(byte _state)
	{
		try
		{
			state = _state;

			uuidString = new StringBuffer()
				.append(Integer.toHexString("Connect2Media".hashCode()))
				.append(Integer.toHexString("TopTrumps".hashCode())).toString();
			serviceUuid = new UUID(uuidString, false);
			serviceUrl = new StringBuffer()
				.append("btspp://localhost:").append(
					serviceUuid).append(";name=").append("TopTrumps").append(
					";authorize=").append("false").toString();
			
			new StringBuffer().append("UUID_STR=").append(uuidString).toString();
			new StringBuffer().append("BT_URL=").append(serviceUrl).toString();

			resetDiscovery();
			thread = new Thread(this);
			thread.start();
		} catch (Throwable t)
		{
			new StringBuffer().append("Throwable in BTComms constructor ").append(
				t.toString()).toString();
		}
	}

	/**
	 * Transfer progress scaled to 0..256, or -1 when no transfer is running. chunkIndex also
	 * counts the leading count packet, so with 10 chunks and chunkIndex 3 the result is 256*3/10 =
	 * 76.
	 */
	public final int getProgress()
	{
		if (chunks == null)
		{
			return -1;
		}
		if (chunks.length == 0)
		{
			return -1;
		}
		int i = (256 * chunkIndex) / chunks.length;
		if (i > 256)
		{
			i = 256;
		}
		return i;
	}

	/**
	 * Negative and low states pass through unchanged; all internal states from 64 up collapse to
	 * 3.
	 */
	public final byte getMode()
	{
		if (state < 64)
		{
			return state;
		}
		return 3;
	}

	/**
	 * Each close sits in its own try, so a stream that is null or already closed does not stop the
	 * rest from closing.
	 */
	public final void closeConnections()
	{
		// stop the worker thread and close everything that is open
		stopRequested = true;

		try
		{
			outputStream.close();
		}catch(Exception e){}; 
		try
		{
			inputStream.close();
		}catch(Exception e){}; 
		try
		{
			clientConnection.close();
		}catch(Exception e){}; 
		try
		{
			notifier.close();
		}catch(Exception e){}; 
	}

	
	/**
	 * An exception in one step is caught so that the loop keeps running; connections are closed
	 * once the loop ends.
	 */
	public final void run()
	{
		// run the state machine roughly every 100ms until stopped
		while (!stopRequested)
		{
			try
			{
				processState();
			} catch (Exception e)
			{
				new StringBuffer().append("Exception in frame() ").append(e.toString()).toString();
			}
			sleepQuietly(100L);
		}
		closeConnections();
	}

	private static void sleepQuietly(long ms)
	{
		try
		{
			Thread.sleep(ms);
			Thread.yield();
		} catch (Exception e)
		{
		} 
	}

	/**
	 * Each case does a bounded amount of work, but the send cases block inside their own loops
	 * until acknowledgements arrive or the 60 s timeout hits.
	 */
	private void processState()
	{
		frameCounter++;
		lastFrameTime = System.currentTimeMillis();
		
		if(previousState != state)
		{
			new StringBuffer().append(frameCounter).append("BT-frame-").append(state).toString();
		}
		previousState = state;
		
		switch (state)
		{
			// Receiving states: 4 idle, 8 client awaiting the handshake, 70 host awaiting pack
			// chunks. In state 4, processIncoming(false) discards a stray frame instead of
			// blocking for a full packet.
			case 4:
			case 8:
			case 70:
				// only waiting for incoming data here
				try
				{
					int av = inputStream.available();
					
					if (av > 0)
					{
						processIncoming(state != 4);
					} else if (state == 4 && needsResend())
					{
						// idle: resend the ok every 2s, so that a closed link shows
						sendStatus(recvSeq);
					}
				} catch (Exception e)
				{
					// in case the connection closes on the other end ...
					state = -1;
				}
				break;

			// Sending states: 7 host handshake, 67 data from sendData, 69 client pack transfer.
			// State 69 sends one packet per step, the chunk count first and then each chunk.
			case 7:
			case 67:
			case 69:
				try
				{
					int av = inputStream.available();
					
					if (av > 0)
					{
						processIncoming(false);
					}
					byte[] packet;
					if (state == 69)
					{
						if (chunkIndex == 0)
						{
							// The chunk count travels as a single byte, which readChunk recognises
							// by the packet length of 1.
							packet = new byte[] {(byte) chunks.length};
						} else
						{
							// All chunks were already sent on earlier steps, so the transfer ends
							// without writing anything.
							if (chunkIndex > chunks.length)
							{
								state = 4;
								break;
							}
							packet = chunks[chunkIndex - 1];
						}
						chunkIndex++;
					} else
					{
						packet = outgoingData;
					}
					final int chunkSize = 100;
					int lengthRemaining = packet.length;
					int bytesReadThisFlush;
						
					// Backdated by 2 s so that the header is written on the first pass, not after
					// a 2 s wait.
					long started = System.currentTimeMillis() - 2000L;
					boolean headerAcked = false;
					while (!headerAcked)
					{
						if ((System.currentTimeMillis() - started) >= 2000L)
						{
							new StringBuffer().append("about to write packet header ").append(lengthRemaining).append(" (").append(sendSeq).append(")").toString();
							int i = sendSeq;
							int l = lengthRemaining;
							// Header layout: 3-byte sequence number most significant byte first, a
							// type byte 2, and a length low byte first. A 250-byte packet gives
							// length bytes 250 and 0.
							byte[] d = new byte[6];
							d[0] = (byte) ((i >> 16) & 0xff);
							d[1] = (byte) ((i >> 8) & 0xff);
							d[2] = (byte) (i & 0xff);
							d[3] = 2;
							d[4] = (byte) (l & 0xff);
							d[5] = (byte) ((l >> 8) & 0xff);
							outputStream.write(d);
							outputStream.flush();
							started = System.currentTimeMillis();
						}
						// resend the header every 2s until the other side acks the current sequence number
						if (inputStream.available() < 1)
						{
							sleepQuietly(10L);
						} else
						{
							int res;
							if ((res = readAck()) == -1)
							{
								state = -1;
								return;
							}
							// The receiver acks the header with its recvSeq, which equals this
							// header's number once it has accepted it; other acks are old and are
							// ignored.
							if (res == sendSeq)
							{
								// ready to send data (it already knows about this window)
								sendSeq++;
								headerAcked = true;
							}
						}
					}

					// Despite its name, this counts payload bytes already sent and acknowledged;
					// each chunk is at most 100 bytes, so 250 bytes go as 100, 100 and 50.
					bytesReadThisFlush = 0;
					// send data in a loop:
					while (bytesReadThisFlush < lengthRemaining)
					{
						int bytesSentThisFlush = chunkSize;
						if (bytesReadThisFlush + chunkSize > packet.length)
						{
							bytesSentThisFlush = packet.length - bytesReadThisFlush;
						}
						boolean localOk = false;

						// Fixed before the retry loop so that a resend of this chunk waits for the
						// same number.
						final int expectedAck = sendSeq;

						lastFrameTime = System.currentTimeMillis();

						while (!localOk)
						{
							// Chunk layout: 3-byte sequence number, 1-byte length, then the
							// payload. A resend reuses the same number, and the receiver skips a
							// copy whose number is not recvSeq+1.
							int seq = sendSeq;
							ByteArrayOutputStream w = new ByteArrayOutputStream();
							w.write((seq >> 16) & 0xff);
							w.write((seq >> 8) & 0xff);
							w.write(seq & 0xff);
							w.write(bytesSentThisFlush);
							w.write(packet, bytesReadThisFlush, bytesSentThisFlush);
							new StringBuffer().append("bytesSentThisFlush=").append(bytesSentThisFlush).toString();
							w.flush();
							byte[] bytes = w.toByteArray();

							new StringBuffer().append("toWrite.length=").append(bytes.length).toString();
							
							outputStream.write(bytes);
							w.close();
							outputStream.flush();
							boolean okReceived = false;
							int api = 0;

							long requestStart = System.currentTimeMillis();
							new StringBuffer().append(bytesSentThisFlush).append(" bytes flushed at offset, ").append(bytesReadThisFlush).append(",").append(sendSeq).toString();
							// wait up to 2s for a single reply, then resend if it was not the expected ack
							while (api == 0 && (System.currentTimeMillis() - requestStart < 2000L))
							{
								api = inputStream.available();
								new StringBuffer().append("av=").append(api).toString();
								if (api < 1)
								{
									api = 0;
								}

								if (api == 0)
								{
									if (System.currentTimeMillis() - lastFrameTime >= 60000)
									{
										state = -1;
										return;
									}
									sleepQuietly(10L);
								} else
								{
									int res;
									if ((res = readAck()) == -1)
									{
										return;
									}
									if (res == expectedAck)
									{
										okReceived = true;
									}
								}
							}
							if (okReceived)
							{
								localOk = true;
								break;
							}
						}
						// sendSeq advances once per acknowledged chunk, matching the receiver's
						// recvSeq+1 check.
						bytesReadThisFlush += bytesSentThisFlush;
						sendSeq++;
					}
					outgoingData = null;
					// After the host's handshake it waits for either 'MATCH' or the pack chunks,
					// so chunkIndex restarts at the count packet.
					if (state == 7)
					{
						state = 70;
						chunkIndex = 0;
						break;
					}
					if (state == 69)
					{
						if (chunkIndex > chunks.length)
						{
							state = 4;
						}
						break;
					}
					state = 4;
				} catch (Exception e)
				{
					new StringBuffer().append("exception sending packet ").append(e.toString()).toString();
					state = -1;
				}
				break;

			// Client discovery: starts a general inquiry, moving to 5 while it runs;
			// inquiryCompleted later moves it to 6.
			case 1:
				try
				{
					initDiscoveryAgent();
					resetDiscovery();
					if (discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this))
					{
						state = 5;
					} else
					{
						state = -1;
					}
				} catch (Exception e)
				{
				}
				break;
		
			// Host: makes itself discoverable, registers the service and writes the UUID string
			// into attribute 0x3 of its record. acceptAndOpen blocks this thread until a client
			// connects.
			case 2:
				try
				{
					localDevice = LocalDevice.getLocalDevice();
					localDevice.setDiscoverable(DiscoveryAgent.GIAC);
					notifier = (StreamConnectionNotifier) Connector.open(serviceUrl);
					serviceRecord = localDevice.getRecord(notifier);
					String strUrl = "";
					String strRecordUUID = "";
					try
					{
						serviceRecord.setAttributeValue(0x3, new DataElement(DataElement.STRING, uuidString));
						strUrl = serviceRecord.getConnectionURL(0, false);
						DataElement serviceRecordAttributeValue = serviceRecord.getAttributeValue(0x3);
						strRecordUUID = serviceRecordAttributeValue.getValue().toString();
					} catch (Exception ex)
					{
						new StringBuffer().append("exception WAIT_FOR_CONNECTION:").append(ex.toString()).toString();
					}

					new StringBuffer().append("strUrl:").append(strUrl).toString();
					new StringBuffer().append("strRecordUUID:").append(strRecordUUID).toString();
					isHost = true;
					clientConnection = notifier.acceptAndOpen();
					state = 65;
				} catch (Exception er)
				{
					state = -1;
					new StringBuffer().append("exception WAIT_FOR_CONNECTION ").append(er.toString()).toString();
				}
				break;
			// Reached from servicesDiscovered, which replaced serviceUrl with the peer's
			// connection URL; on failure the state stays 64, so the open is retried on the next
			// step.
			case 64:
				try
				{
					clientConnection = (StreamConnection) Connector.open(serviceUrl);
					state = 65;
				} catch (Exception e)
				{
					new StringBuffer().append("Connector.open(BT_URL) ").append(e.toString()).toString();
				}
				break;
			case 65:
				try
				{
					outputStream = ((OutputConnection) clientConnection).openOutputStream();
					// The direct-channel path in startServiceSearch has already opened the input
					// stream, and it is kept rather than reopened.
					if (inputStream == null)
					{
						inputStream = ((InputConnection) clientConnection).openInputStream();
					}
					// Both sides reset to the same base, so each side's first outgoing number
					// (base+1) is exactly what the other expects as recvSeq+1.
					recvSeq = 5242880;
					sendSeq = recvSeq + 1;
					if (isHost)
					{
						// Handshake is 'PACK' followed by the 8 header bytes of the local pack,
						// which the client compares with its own in readHandshake.
						byte[] chall = new byte[12];
						chall[0] = 'P';
						chall[1] = 'A';
						chall[2] = 'C';
						chall[3] = 'K';
						for (int i = 0; i < 8; i++)
						{
							chall[i + 4] = TextPack.header[i];
						}
						outgoingData = chall;

						state = 7;
					} else
					{
						state = 8;
					}
				} catch (Exception e)
				{
					new StringBuffer().append("Exception in OPEN THE STREAMS ").append(e).toString();
					state = -1;
				}
				break;

			// Waiting for an SDP search. After 8 s, or if the clock went backwards, the search is
			// cancelled and a direct-channel attempt follows, because searchRetries is then above
			// zero. When SDP is unavailable the wait is skipped entirely.
			case 66:
				if (!bluetoothUnavailable)
				{
					long ms;
					if ((ms = GameBase.currentTime() - searchStartTime) < 0 || ms >= 8000L)
					{
						new StringBuffer().append("servicesearch timeout, " + "cancelServiceSearch rt").append(searchRetries).toString();
						try
						{
							initDiscoveryAgent();
							discoveryAgent.cancelServiceSearch(searchTransactionId);
							// wait for it to be cancelled
							Thread.sleep(8000L);
						} catch (Exception e)
						{
							new StringBuffer().append("exception, cancSS ").append(e.toString()).toString();
						}
					} else
					{
						break;
					}
				}
				searchRetries++;
				startServiceSearch();
				break;

			// Entered from selectDevice; the retry count restarts for every device chosen.
			case 68:
				searchRetries = 0;
				try
				{
					Thread.sleep(200);
				} catch (Exception e)
				{
				}
				initDiscoveryAgent();
				startServiceSearch();
				break;
		}
	}

	private void initDiscoveryAgent()
	{
		try
		{
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
		} catch (Exception e)
		{
			new StringBuffer().append("setDiscoveryAgent ").append(e.toString()).toString();
		}
	}
	// read the inputToken for packet progress ack
	private int readAck()
	{
		try
		{
			int thisByte = inputStream.read();
			new StringBuffer().append("read from inputstream").append(thisByte).toString();
			if (thisByte < 0)
			{
				return -2;
			}
			if (thisByte == 'O')
			{
				if (inputStream.read() == 'K')
				{
					int l = inputStream.read();
					l += (inputStream.read() << 8);
					l += (inputStream.read() << 16);

					new StringBuffer().append("got OK from other device ").append(l).toString();
					
					return l;
				} else
				{
					state = -1;
					return -1;
				}
			} else
			{
				inputStream.skip(2);
				int l = inputStream.read();
				inputStream.skip(l);
			}
		} catch (Exception e)
		{
			new StringBuffer().append("exception checking for ok ").append(e).toString();
			state = -1;
			return -1;
		}
		return -2;
	}
	/**
	 * Reads one packet into the queue, then lets the state decide how it is interpreted; any
	 * exception fails the link.
	 */
	private void processIncoming(boolean waitForPacket)
	{
		try
		{
			readPacket(waitForPacket);
			if (state == 8)
			{
				readHandshake();
			} else
			{
				if (state == 70)
				{
					readChunk();
				}
			}
		} catch (Exception e)
		{
			state = -1;
			return;
		}
	}
	/**
	 * In state 70 the first packet is either the 1-byte chunk count or 'MATCH'. Later packets fill
	 * chunks in order until chunkIndex passes the count, at which point the pack is loaded and the
	 * host returns to idle.
	 */
	private void readChunk()
	{
		byte[] packet = pollPacket();
		new StringBuffer().append("readAPackChunk() ").append(chunkIndex).toString();
		if (chunkIndex == 0)
		{
			if (packet.length == 1)
			{
				// first packet holds the number of chunks to follow
				byte n = packet[0];
				chunks = new byte[n][];
				TextPack.reset();
				new StringBuffer().append("dataXF created, ").append(packet[0]).append(" chunks").toString();
				chunkIndex++;
				MainGameCanvas.packReceived = true;
			} else
			{
				boolean isMatch = (packet.length == 5) && (packet[0] == 'M') && (packet[1] == 'A') && (packet[2] == 'T') && (packet[3] == 'C') && (packet[4] == 'H');
				if (isMatch)
				{
					state = 4;
					MainGameCanvas.packReceived = false;
				} else
				{
					state = -1;
				}
			}
		} else
		{
			new StringBuffer().append("setting dataXF, CFXFProgress=").append(chunkIndex).append(",dataXF.length=").append(chunks.length).toString();
			
			chunks[chunkIndex - 1] = packet;
			chunkIndex++;
			if (chunkIndex > chunks.length)
			{
				TextPack.loadFromArrays(chunks);
				chunks = null;
				
				state = 4;
			}
		}
		
	}
	/**
	 * The client treats a missing local header, or any differing byte in the 8 compared bytes, as
	 * a different pack and starts sending its own. Otherwise it answers 'MATCH', which requires
	 * state 4 first because sendData accepts data only in that state.
	 */
	private void readHandshake()
	{
		byte[] packet;
		if ((packet = pollPacket()).length != 12)
		{
			new StringBuffer().append("length = ").append(packet.length).append(", should be 12").toString();
			state = -1;
			return;
		}
		boolean hasPackIdentifier = (packet[0] == 'P') && (packet[1] == 'A') && (packet[2] == 'C') && (packet[3] == 'K');
		if (hasPackIdentifier)
		{
			boolean samePack = (TextPack.header != null);
			if (samePack)
			{
				for (int i = 0; i < 8; i++)
				{
					if (packet[i + 4] != TextPack.header[i])
					{
						samePack = false;
					}
				}
			}
			if (!samePack)
			{
				state = 69;
				chunkIndex = 0;
				chunks = TextPack.toArrays();
			} else
			{
				state = 4;
				sendData(new byte[] {'M', 'A', 'T', 'C', 'H'});
			}
		} else
		{
			state = -1;
		}
	}
	/**
	 * Waits for a header numbered recvSeq+1, then collects chunks until the announced length is
	 * filled, and queues the packet. With waitForPacket false, a single non-matching frame is
	 * discarded and nothing is queued. The b values only mark progress for the exception message.
	 */
	private void readPacket(boolean waitForPacket)
	{
		int b = 0;
		byte[] packetData = null;
		try
		{
			int av = 0;

			// wait for the header of the next packet
			while (av < 1)
			{
				av = inputStream.available();
				new StringBuffer().append("av = ").append(av).toString();
				b = 1;
				if (av == 0)
				{
					b = 2;
					if (needsResend())
					{
						sendStatus(recvSeq);
					}
					b = 3;
				}
				if (av >= 1)
				{
					b = 4;
					// Header: 3-byte sequence number most significant byte first, then the type
					// byte, which must be 2.
					int i = inputStream.read() << 16;
					int j = inputStream.read() << 8;
					int k = inputStream.read();
					int seq = i + j + k;
					b = 5;
					int l = inputStream.read();
					// A status message is 5 bytes starting with 'O'. After 4 bytes are read,
					// forcing the length to 1 skips the last byte and keeps the stream aligned.
					if ((seq >> 16) == 'O')
					{
						l = 1;
					}

					new StringBuffer().append("looking for header of new packet ").append(seq).append(",").append(l).append(",").append(recvSeq).toString();
					if (seq == recvSeq + 1)
					{
						b = 6;
						if (l != 2)
						{
							// error, the header should carry a two byte length
							new StringBuffer().append("l!=2 !!!!!!!! ").append(l).toString();
						} else
						{
							recvSeq = seq;
						}
						break;
					}
					b = 7;
					inputStream.skip(l);
					if (!waitForPacket)
					{
						return;
					}
					av = 0;
					b = 8;
				} else
				{
					b = 9;
					sleepQuietly(10L);
				}
			}

			b = 10;
			// Two-byte length, low byte first, as written by the sender's header.
			int l = inputStream.read();
			l = l + (inputStream.read() << 8);

			new StringBuffer().append("about to read packetData ").append(l).toString();
			packetData = new byte[l];
			int bytesRead = 0;
			int bytesReadThisRead;

			// Backdates the last send, so the first idle pass below acks the header (recvSeq now
			// holds its number), which lets the sender begin the chunks.
			resetTimer();

			b = 11;
			while (bytesRead < l)
			{
				b = 12;
				new StringBuffer().append("bytesRead=").append(bytesRead).append(",l=").append(l).toString();

				av = inputStream.available();
				if (av < 1)
				{
					if (state == -1 || System.currentTimeMillis() - lastFrameTime >= 60000L)
					{
						state = -1;
						return;
					}
					// Re-acks recvSeq every 2 s while idle, so a lost ack gets repeated and the
					// sender's matching wait succeeds.
					if (needsResend())
					{
						sendStatus(recvSeq);
					}
					sleepQuietly(10L);
				} else
				{
					b = 13;
					new StringBuffer().append("av=").append(av).toString();
					b = 16;
					int i = inputStream.read() << 16;
					int j = inputStream.read() << 8;
					int k = inputStream.read();
					int seq = i + j + k;
					int chunkLength = inputStream.read();
					b = 17;
					if ((seq >> 16) == 'O')
					{
						chunkLength = 1;
					}

					new StringBuffer().append("about to try theInputStream.read @ ").append(bytesRead).append(",seq=").append(seq).append("/").append(recvSeq).toString();
					// Only the next number is accepted; a resent chunk that was already taken
					// carries recvSeq itself and is skipped by its length byte.
					if (seq == recvSeq + 1)
					{
						new StringBuffer().append("seqNo MATCH ").append(seq).toString();
						b = 18;
						bytesReadThisRead = 0;
						int n;
						while (bytesReadThisRead < chunkLength && (n = inputStream.read(packetData,
																			 bytesRead + bytesReadThisRead,
																			 chunkLength - bytesReadThisRead)) > 0)
						{
							bytesReadThisRead += n;
						}
						if (bytesReadThisRead < chunkLength)
						{
							//error could not read all bytes
							new StringBuffer().append("couldn't read all bytes ").append(bytesReadThisRead).append(",").append(chunkLength).toString();
						} else
						{
							sendStatus(seq);
						}
						bytesRead += bytesReadThisRead;
						recvSeq = seq;
					} else
					{
						new StringBuffer().append("seqNo NO MATCH ").append(seq).append(",").append(recvSeq).toString();
						b = 19;
						inputStream.skip(chunkLength);
					}

					b = 20;
					new StringBuffer().append("if (bytesRead=").append(bytesRead).append(" < l=").append(l).append(")").toString();
					if (bytesRead < l)
					{
						b = 25;
						if (System.currentTimeMillis() - lastFrameTime >= 60000L)
						{
							state = -1;
							return;
						}
						sleepQuietly(10L);
						lastFrameTime = System.currentTimeMillis();
					}
				}
			}
			b = 26;
			packetQueue.addElement(packetData);
			b = 27;
		} catch (Exception e)
		{
			new StringBuffer().append("packetData read exception ").append(b).toString();
			e.toString();
			state = -1;
			// Tells the peer about the failure: with state now -1, sendStatus writes '!', which
			// readAck on the other side turns into -1.
			sendStatus(recvSeq);
		}
	}
	// true once the last status was sent at least 2s ago
	private boolean needsResend()
	{
		return System.currentTimeMillis() - lastSendTime >= 2000L;
	}
	private void resetTimer()
	{
		lastSendTime = System.currentTimeMillis() - 4000L;
	}
	// write the outputToken for packet progress ack
	private void sendStatus(int seq)
	{
		try
		{
			int status = 'K';
			if (state < 0)
			{
				status = '!';
			}
			new StringBuffer().append("sendStatus ").append((char)status).toString();
			byte[] tt = new byte[5];
			tt[0] = (byte) 'O';
			tt[1] = (byte)status;
			tt[2] = (byte) (seq & 0xff);
			seq = seq >> 8;
			tt[3] = (byte) (seq & 0xff);
			seq = seq >> 8;
			tt[4] = (byte) (seq & 0xff);

			outputStream.write(tt);
			outputStream.flush();
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e)
		{
			// couldn't write the ok when it was requested ...
			new StringBuffer().append("exception sending ok ").append(e.toString()).toString();
			state = -1;
		}
	}
	/**
	 * Removes and returns the oldest queued packet, or null when the queue is empty.
	 */
	public final byte[] pollPacket()
	{
		try
		{

			if (packetQueue == null)
			{
				return null;
			}
			if (packetQueue.size() == 0)
			{
				return null;
			}
			Object result = packetQueue.firstElement();
			if (result == null)
			{
				return null;
			}
			packetQueue.removeElement(result);
			return (byte[])result;
		} catch (Exception e)
		{
			new StringBuffer().append("checkForNewPacket:").append(e.toString()).toString();
			return null;
		}
	}

	/**
	 * Rebuilds the array only when the device count changes; resetDiscovery clears the cache.
	 */
	public final String[] getDeviceNames()
	{
		int size = deviceNames.size();
		if (deviceNameCache != null && deviceNameCache.length == discoveredDevices.size())
		{
			return deviceNameCache;
		}
		Object[] objs = new Object[size];
		deviceNames.copyInto(objs);
		String[] strs = new String[size];
		for (int i = 0; i < size; i++)
		{
			strs[i] = (String)objs[i];
		}
		deviceNameCache = strs;
		return strs;
	}
	/**
	 * Accepted only while idle in state 4; the worker thread then sends the data in state 67 and
	 * returns to 4 once all chunks are acknowledged.
	 */
	public final boolean sendData(byte[] data)
	{
		if (state != 4)
		{
			return false;
		}
		outgoingData = data;
		state = 67;
		return true;
	}
	/**
	 * An index out of range is caught and fails the state machine instead of throwing to the
	 * caller.
	 */
	public final void selectDevice(int index)
	{
		try
		{
			Object[] objs = new Object[discoveredDevices.size()];
			discoveredDevices.copyInto(objs);
			selectedDevice = (RemoteDevice) objs[index];
			state = 68;
		} catch (Exception e)
		{
			new StringBuffer().append("selectDiscoveredDevice error ").append(e).toString();
			state = -1;
		}
	}

	/**
	 * On the first attempt it starts an SDP search and waits in state 66. After a timeout, or when
	 * SDP is unavailable, it tries channels in the listed order. A channel counts as connected
	 * only if data arrives within 4 s, which the host's handshake header provides. Success goes to
	 * 65; running out of channels gives -2.
	 */
	private void startServiceSearch()
	{
		try
		{
			if (searchRetries > 0 || bluetoothUnavailable)
			{
				// connect directly by trying a list of RFCOMM channels
				String url = new StringBuffer().append("btspp://").append(selectedDevice.getBluetoothAddress()).append(":").toString();
				final String authStr = ";authenticate=false;encrypt=false;master=false";
				boolean haveConnection = false;

				int[] serviceNumbers = {0x10,
							10, 20, 21, 18, 17, 15, 14, 13, 12, 11, 9, 8, 7, 6, 5, 4, 3, 2,
							1};

				int servNum = 0;
				new StringBuffer().append("trying services ").append(url).append("servNum").append(authStr).toString();
				while (servNum < serviceNumbers.length && !haveConnection)
				{
					int service = serviceNumbers[servNum];
					new StringBuffer().append("trying service ").append(service).toString();
					try
					{
						clientConnection = (StreamConnection) Connector.open(new StringBuffer().append(url).append(service).append(authStr).toString());
						inputStream = ((InputConnection) clientConnection).openInputStream();
						if (inputStream != null)
						{
							long recvTick = GameBase.currentTime() + 4000;
							while (GameBase.currentTime() < recvTick && inputStream.available() < 1)
							{
								try
								{
									Thread.sleep(100L);
									Thread.yield();
								} catch (Exception e)
								{
								}
							}
							if (GameBase.currentTime() < recvTick)
							{
								// got some response in time, good enough
								haveConnection = true;
							} else
							{
								inputStream.close();
								inputStream = null;
								clientConnection.close();
							}
							new StringBuffer().append("haveConnection ").append(haveConnection).toString();
						}
					} catch (Throwable t)
					{
						new StringBuffer().append("throwable trying to direct connect to channel :").append(service).toString();
						// couldn't connect to this channel
						try
						{
							clientConnection.close();
						}catch(Exception e){};
					}
					if (!haveConnection)
					{
						servNum++;
					}
				}

				if (haveConnection)
				{
					// we already have the inputStream open
					state = 65;
				} else
				{
					state = -2;
				}
			} else
			{
				// The state is set before the search starts so that a quick servicesDiscovered
				// moving to 64 is not overwritten. resetDiscovery runs after the search has
				// started, and selectedDevice is already held.
				UUID uuids[] = {new UUID(0x1101)};
				state = 66;
				searchStartTime = GameBase.currentTime();
				searchTransactionId = discoveryAgent.searchServices(null, uuids, selectedDevice, this);
				resetDiscovery();
			}
		} catch (Throwable e)
		{
			new StringBuffer().append("startServiceSearch error ").append(e).toString();
			// A BluetoothStateException leaves the state unchanged, so the same state calls this
			// method again on the next step and goes straight to direct channels.
			if (e.toString().indexOf("BluetoothStateException") >= 0)
			{
				// fall back to connecting directly from now on
				bluetoothUnavailable = true;
			} else
			{
				state = -1;
			}
		}
	}
	private void resetDiscovery()
	{
		discoveredDevices = new Vector();
		deviceNames = new Vector();
		deviceCount = 0;
		deviceNameCache = null;
	}

	// DISCOVERY LISTENER OVERRIDE

	// Called when a device is discovered during Bluetooth discovery.
	public final synchronized void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
		try
		{
			new StringBuffer().append("BT-deviceDiscovered ").append(deviceClass.getMajorDeviceClass()).toString();
			// only list phones (major device class 0x200)
			if (deviceClass.getMajorDeviceClass() != 512)
			{
				return;
			}
		} catch (Exception devClassEx)
		{
			new StringBuffer().append("deviceDiscovered exeption 1 ").append(devClassEx).toString();
		}
		String name;
		try
		{
			discoveredDevices.addElement(remoteDevice);
			name = "Unknown";
		} catch (Exception ex)
		{
			new StringBuffer().append("deviceDiscovered exeption 2 ").append(ex).toString();
			return;
		}
		try
		{
			name = remoteDevice.getFriendlyName(false);
			new StringBuffer().append("name = ").append(name).toString();
		} catch (Exception nex)
		{
			new StringBuffer().append("deviceDiscovered exeption 3 ").append(nex).toString();
		}
		deviceNames.addElement(new String(name.toCharArray()));
		deviceCount++;
	}

	/**
	 * Has an effect only during a running inquiry; it moves straight to 6 instead of waiting for
	 * the platform callback.
	 */
	public final void stopInquiry()
	{
		if (state != 5)
		{
			return;
		}
		// stop and report as if completed
		try
		{
			discoveryAgent.cancelInquiry(this);
		} catch (Exception e)
		{
		}
		inquiryCompleted(-1);
	}

	// Called when an inquiry on remote Bluetooth devices is completed.
	public final void inquiryCompleted(int discType)
	{
		if (state == 5)
		{
			state = 6;
		}
	}

	// Called when Bluetooth services are discovered during a service search
	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		for (int i = 0; i < servRecord.length; i++)
		{
			String url = null;
			String strRecordUUID = null;
			try
			{
				url = servRecord[i].getConnectionURL(0, false);
				DataElement serviceRecordAttributeValue = servRecord[i].getAttributeValue(0x3);
				strRecordUUID = serviceRecordAttributeValue.getValue().toString();
			} catch (Exception e)
			{
			}

			if (url != null)
			{
				new StringBuffer().append("Service URL ").append(url).toString();
				new StringBuffer().append("Service strRecordUUID ").append(strRecordUUID).toString();
				new StringBuffer().append("our UUID is         : ").append(uuidString).toString();
				if (strRecordUUID != null && url.startsWith("btspp") && strRecordUUID.equalsIgnoreCase(uuidString))
				{
					serviceUrl = url;
					state = 64;
					// the service supports at least RFCOMM
					try
					{
						discoveryAgent.cancelServiceSearch(searchTransactionId);
					} catch (Exception e)
					{
					}
					return;
				}
			}
		}
	}

	// Called when a service search is completed or was terminated
	// because of an error.
	public final void serviceSearchCompleted(int transID, int respCode)
	{
		new StringBuffer().append("serviceSearchCompleted ").append(transID).append(",").append(respCode).toString();
		if (state == 66) 
		{
			// make the next frame treat the search as timed out
			searchStartTime = GameBase.currentTime() - 8000L - 1;
		}
	}
}
