/*
 * Runs a two-player card round as a state machine over the shared TextPack arrays: the deck, the
 * pile and each player's hand in pageData, each list ended by the value 127. tick moves the state
 * forward by shuffling, dealing or picking a random mini-game. It tells each page its role through
 * handleInput, where the starting player gets a base code and the other player gets that code plus
 * one. onData takes a played selection, compares the two front cards, moves the cards, scores,
 * writes the result into keyBuffer and picks the state for the next tick.
 */
import javax.microedition.lcdui.Graphics;

public final class CardGameRound extends TextPack {
	/**
	 * -1 until start() runs; afterwards it holds 1, 2, 3, 5, 6, 12, 13 or one of the GS_T_
	 * mini-game values.
	 */
	private int state;
	/**
	 * Index of the player who leads the current trick; the three start-player mini-games award the
	 * trick to this player.
	 */
	private int startPlayer = 0;
	/**
	 * Leader of the current deal, rotated by nextPlayer each time a mini-game deal is made.
	 */
	private int roundStarter = 0;
	/**
	 * The START state of the current mini-game, kept so that state 13 and the END branches of
	 * onData can return to it.
	 */
	private int nextState = 0;
	/**
	 * Set when a new deal is due; the first START tick of a mini-game deals, rotates the starter
	 * and clears it, so later tricks of the same deal are not dealt again.
	 */
	private boolean dealPending;

	/**
	 * Each mini-game has a START value, handled by tick, and an END value one higher, resolved by
	 * onData.
	 */
	static final int 
							GS_T_LUCKY_DIP_ROUND_START		= 10, 
							GS_T_LUCKY_DIP_MINI_GAME_START 	=	11,
	
								GS_T_LUCKY_DIP_START			= 20, 
								GS_T_LUCKY_DIP_END			= 21,
								
								GS_T_ONE_ARMED_BANDIT_START	= 30,
								GS_T_ONE_ARMED_BANDIT_END	= 31,								

								GS_T_SUPER_MYSTERY_START		= 40,
								GS_T_SUPER_MYSTERY_END		= 41,
								GS_T_SUPER_LUCKY_DIP_START		= 50, 
								GS_T_SUPER_LUCKY_DIP_END		= 51,
							GS_T_EVEN_STEVENS_START	= 60,	
							GS_T_EVEN_STEVENS_END	= 61,
						GS_T_DUELS_START			= 70,
						GS_T_DUELS_END			= 71,

				GS_T_GAME_END							=	5;

	/**
	 * Indexes into the extraCards array of the last two mini-game picks, reset to -1 by start(),
	 * used to refuse a third pick in a row.
	 */
	private int lastPick, prevPick;

	public CardGameRound() {
		state = -1;
	}

	/**
	 * Empties every hand and the pile by putting 127 at index 0; the deck is rebuilt later by
	 * shuffleDeck in state 1 or 10. Mode 1 goes to the plain trick game and every other mode to
	 * the mini-games.
	 */
	public final boolean start() {
		System.out.println("Shuffle Pack");
		for (int i = 0; i < this.getCount(); i++) {	// CLEAR ALL HANDS 
			pageData[i][0] = 127;
		}
		TextPack.pile[0] = 127;	// and the pile
		state = (GameScreen.mode == 1) ? 1 : GS_T_LUCKY_DIP_ROUND_START;
		GameScreen.delayMillis = 0;
		prevPick = lastPick = -1;
		return true;
	}

	/**
	 * data must hold at least four bytes: [0] command, [1] index of the card attribute compared,
	 * [2] prize used by super mystery scoring, [3] 1 for a new-game request.
	 */
	public final void onData(byte[] data) {
		int cmd = data[0];
		byte selection = data[1];
		boolean newGame = (data[3] == 1);
		byte guesses = data[2];

		// A new-game request resolves no trick and only restarts when the command is 0.
		if (newGame){
			if(cmd == 0)
				start();
			return;
		}
		
		byte cardOne, cardTwo;
		// Only the front card, index 0, of each of the two hands is played.
		cardOne = pageData[0][0];
		cardTwo = pageData[1][0];

		int cardOneValue = readValue(cardOne, selection),
		cardTwoValue = readValue(cardTwo, selection);
		
		// winner is 0 or 1 for a player, 2 for a tie, and 127 when state is not a resolving state.
		int winner = pickOutcome(state, selection, cardOneValue, cardTwoValue);		
		
		// In state 3 the winner keeps both played cards; in the mini-games collectTricks sends a
		// losing or tied card back to the deck.
		if (state == 3) {
			takeTrick(winner);
		} else {
			collectTricks(winner);
		}
		
		byte stateCard, stateScore = 0, stateEndGame;
		// A tie that leaves both hands empty ends the game as a draw with no score.
		if (countCards(0) == 0 && countCards(1)== 0 && winner == 2 ) {
			//players have no cards and neither has won, must be a draw
			stateScore = 0;
			stateEndGame = 2;
			stateCard = 0;
		} else {
			// Points are given only on the trick that ends the deal and only when someone won; for
			// example, a lucky dip deal with three cards each scores on the trick that empties a
			// hand.
			if ((stateCard = checkExtraDeal()) == 1 && winner != 2)
				stateScore = applyScore(winner, guesses);
			
			stateEndGame = gameResult();
		}

		// Result record read by the pages: [0] winner, [1] selection, [2] and [3] the played
		// cards, [4] and [5] chips, [6] the state that resolved, [7] points awarded, [8] pile
		// size, [9] deal-over flag, [10] game result.
		keyBuffer[0] = (byte) winner;
		keyBuffer[1] = selection;
		keyBuffer[2] = cardOne;
		keyBuffer[3] = cardTwo;
		keyBuffer[7] = stateScore;
		keyBuffer[4] = pages[0].chips;
		keyBuffer[5] = pages[1].chips;
		keyBuffer[8] = TextPack.pileSize();
		keyBuffer[6] = (byte) state;
		keyBuffer[9] = stateCard;
		keyBuffer[10] = stateEndGame;


		// Chooses the next state. The leader changes only when the other player wins; with two
		// players nextPlayer turns 0 into 1 and 1 into 0.
		switch (state) {
			case 3:
				if (stateEndGame == 0 || stateEndGame == 1 || stateEndGame == 2) {
					state = GS_T_GAME_END;
				} else {
					if (winner != startPlayer && winner != 2) startPlayer = nextPlayer(startPlayer);
					state = 2;
				}
				break;
			case GS_T_LUCKY_DIP_END:
			case GS_T_SUPER_MYSTERY_END:
			case GS_T_SUPER_LUCKY_DIP_END:
			case GS_T_ONE_ARMED_BANDIT_END:				
			case GS_T_EVEN_STEVENS_END:
			case GS_T_DUELS_END:
				// A win goes to the result screen (11). A draw goes to 13, which deals one card
				// each. A finished deal goes to 12, which collects cards and picks a new
				// mini-game. Otherwise the same mini-game repeats.
				if (stateEndGame == 0 || stateEndGame == 1) {
					state = GS_T_LUCKY_DIP_MINI_GAME_START;
					nextState = GS_T_LUCKY_DIP_MINI_GAME_START;
				} else if (stateEndGame == 2) {
					state = 13;
				} else if (stateCard == 1) {
					state = 12;
					nextState = 12;
				} else {
					if (winner != startPlayer && winner != 2) startPlayer = nextPlayer(startPlayer);
					state = nextState;
				}
				break;
		}
	}

	/**
	 * For the card-comparing states equal values tie; descendingFlags[selection] makes the lower
	 * value win. With values 4 and 9 player 0 wins when descending and player 1 otherwise. The
	 * other three mini-games ignore the cards.
	 */
	private int pickOutcome(int st, byte selection, int cardOneValue, int cardTwoValue) {
		int winner;
		switch (st) {
		case 3:
		case GS_T_LUCKY_DIP_END:
		case GS_T_ONE_ARMED_BANDIT_END:
		case GS_T_DUELS_END:
			if (cardOneValue == cardTwoValue)
				winner = 2;
			else if (TextPack.descendingFlags[selection])
				winner = (cardOneValue < cardTwoValue) ? 0 : 1;
			else
				winner = (cardOneValue > cardTwoValue) ? 0 : 1;
			break;
		case GS_T_SUPER_MYSTERY_END:
		case GS_T_SUPER_LUCKY_DIP_END:
		case GS_T_EVEN_STEVENS_END:
			// the starting player takes the round
			winner = startPlayer;
			break;
		default:
			winner = 127;
			break;
		}
		return winner;
	}


	/**
	 * Counts the cards held by the given player.
	 */
	private static int countCards(int in) {
		// Walks to the 127 terminator, so an empty hand counts 0.
		int out = 0;
		while (TextPack.pageData[in][out] != 127) out++;
		return out;
	}

	/**
	 * Returns 0 or 1 for the winning player, 2 for a draw and 127 while play goes on. In mode 1 a
	 * player with an empty hand loses; if both are empty, the later index decides and the result
	 * is 0. In mode 2 the first player to reach 9 chips wins, with player 0 checked first.
	 */
	private byte gameResult() {
		int state = 127;
		switch (GameScreen.mode) {
			case 1:
				for (int i = 0; i < this.getCount(); i++) {
					if (countCards(i) <= 0) {
						state = (i == 0)? 1 : 0;
					}
				}
				break;

			case 2:
				// In demo mode, once two deals have been counted in delayMillis, the player with
				// more chips wins and equal chips give a draw.
				if(AppInfo.demoEnabled && GameScreen.delayMillis >= 2){
					if (pages[0].chips > pages[1].chips) {
						return 0;
					}
					if (pages[0].chips < pages[1].chips){
						return 1;						
					}
					return 2;
				}
				for (int i = 0; i < this.getCount(); i++) {
					if (pages[i].chips >= 9) {
						return (byte)(0 + i);
					}
				}
				break;

			default:
				break;
		}
		return (byte) state;
	}

	/**
	 * Returns 1 when the current deal is over. The card-comparing mini-games end when any hand is
	 * empty; the start-player mini-games end after one trick. State 3 always gives 0.
	 */
	private byte checkExtraDeal() {
		byte state = 0;
		switch(this.state)
		{
			case GS_T_LUCKY_DIP_END:
			case GS_T_ONE_ARMED_BANDIT_END:
			case GS_T_DUELS_END:
				// check for all out played
				for(int i = 0; i < this.getCount(); i++)
				{
					if (countCards(i) <= 0)
						state = 1;
				}
				break;
			case GS_T_SUPER_MYSTERY_END:
			case GS_T_SUPER_LUCKY_DIP_END:
			case GS_T_EVEN_STEVENS_END:
				state = 1;
			break;
		}
		return state;

	}

	/**
	 * Deals amount cards to each player in turn from the front of the deck and adds them after
	 * each current hand. For example, amount 3 with two players gives deck[0], [2] and [4] to
	 * player 0 and [1], [3] and [5] to player 1. The deck must hold at least count cards.
	 */
	private void dealCards(int amount) {
		int count = amount * this.getCount();

		// Sized for two players, so getCount must not exceed 2.
		int[] players = new int[2];
		for (int pi = 0; pi < this.getCount(); pi++) {
			players[pi] = 0;
			while (TextPack.pageData[pi][players[pi]] != 127) {
				players[pi]++;
			}
		}

		int row = 0;
		for (int i = 0; i < count; row++) {
			for (int pi = 0; pi < this.getCount(); pi++) {
				TextPack.pageData[pi][(int) (players[pi] + (row))] = (byte) (TextPack.deck[i]);
				// Keeps the hand ended after each card; the next row overwrites this 127.
				TextPack.pageData[pi][(int) (players[pi] + (row) + 1)] = 127;
				i++;
			}
		}
		int size = 0;
		// Moves the undealt cards to the front and ends the deck at its new length.
		for (size = count; TextPack.deck[size] != 127; size++) {
			TextPack.deck[size - count] = TextPack.deck[size];
		}
		TextPack.deck[size - count] = 127;
	}

	/**
	 * Moves every hand onto the pile, then the pile onto the end of the deck, and empties the
	 * hands and the pile. The deck is not reshuffled, so the returned cards sit at the bottom.
	 */
	private void collectCards() {
		int size = 0;
		while (TextPack.pile[size] != 127) size++;

		for (int pi = 0; pi < this.getCount(); pi++) {
			int i = 0;
			while (TextPack.pageData[pi][i] != 127) {
				TextPack.pile[size++] = TextPack.pageData[pi][i];
				i++;
			}
		}
		TextPack.pile[size] = 127;
		size = 0;

		while (TextPack.deck[size] != 127) size++;

		int i = 0;
		while (TextPack.pile[i] != 127) {
			TextPack.deck[(int) (size + (i))] = TextPack.pile[i];
			TextPack.deck[(int) (size + (i) + 1)] = 127;
			i++;
		}

		for (int pi = 0; pi < this.getCount(); pi++) {
			TextPack.pageData[pi][0] = 127;
		}

		TextPack.pile[0] = 127;
	}

	/**
	 * Adds the front cards to the pile, removes them from every hand, and the winner takes the
	 * whole pile behind its remaining hand. On a tie no hand matches, so the cards stay on the
	 * pile for the next winner. For example, with hands [A,B] and [C,D] and winner 1, player 1
	 * ends with [D,A,C].
	 */
	private void takeTrick(int winner) {
		int size = 0;
		while (TextPack.pile[size] != 127) size++;

		for (int pi = 0; pi < this.getCount(); pi++)
			TextPack.pile[size++] = TextPack.pageData[pi][0];

		TextPack.pile[size] = 127;
		for (int pi = 0; pi < this.getCount(); pi++) {
			int len;

			// The loop stops with len at the old hand length, so after the shift the terminator
			// sits at len - 1.
			for (len = 0; TextPack.pageData[pi][len] != 127; len++) {
				TextPack.pageData[pi][len] = TextPack.pageData[pi][len + 1];
			}

			if (pi == winner) {
				// append the played cards behind the remaining hand
				size = len - 1;
				len = 0;
				while (TextPack.pile[len] != 127) {
					TextPack.pageData[pi][(int) (size + (len))] = TextPack.pile[len];
					TextPack.pageData[pi][(int) (size + (len) + 1)] = 127;
					len++;
				}
				TextPack.pile[0] = 127;
			}
		}
	}

	/**
	 * On a tie both front cards go to the end of the deck. Otherwise the winner's card, plus
	 * anything on the pile, goes behind the winner's hand and the loser's card goes to the end of
	 * the deck.
	 */
	private void collectTricks(int winner) {
		int size = 0;
		while (TextPack.pile[size] != 127) size++;

		int len = 0;
		while (TextPack.deck[len] != 127) len++;

		if (winner == 2) {		// winner is both players == DRAW
			for (int pi = 0; pi < this.getCount(); pi++) {
				TextPack.deck[len++] = TextPack.pageData[pi][0];
			}
			TextPack.deck[len] = 127;
			for (int pi = 0; pi < this.getCount(); pi++) {
				int pos = 0;
				while (TextPack.pageData[pi][pos] != 127) {
					TextPack.pageData[pi][pos] = TextPack.pageData[pi][pos + 1];
					pos++;
				}
			}
		} else {
			for (int pi = 0; pi < this.getCount(); pi++) {
				if (pi == winner) {								// WINNER
					TextPack.pile[size++] = TextPack.pageData[pi][0];
					TextPack.pile[size] = 127;
					int pos;
					for (pos = 0; TextPack.pageData[pi][pos] != 127; pos++) {
						TextPack.pageData[pi][pos] = TextPack.pageData[pi][pos + 1];
					}

					size = 0;
					// Steps back onto the terminator left by the shift, so the pile is added where
					// the 127 now sits.
					pos--;
					while (TextPack.pile[size] != 127) {
						TextPack.pageData[pi][(int) (pos + (size))] = TextPack.pile[size];
						TextPack.pageData[pi][(int) (pos + (size) + 1)] = 127;
						size++;
					}
					TextPack.pile[0] = 127;
				} else {											// NON WINNER
					TextPack.deck[len++] = TextPack.pageData[pi][0];
					TextPack.deck[len++] = 127;

					// remove card from non winning players
					for (int pos = 0; TextPack.pageData[pi][pos] != 127; pos++) {
						TextPack.pageData[pi][pos] = TextPack.pageData[pi][pos + 1];
					}
				}

			}
		}
	}

	
	
	/**
	 * Adds the points for the current mini-game to the winner and returns how many were given;
	 * this value is stored in keyBuffer[7].
	 */
	private byte applyScore(int playerNumber, byte prize) {
		byte amount = 0;
		switch(state)
		{
			case 3:
			case GS_T_ONE_ARMED_BANDIT_END:
			case GS_T_DUELS_END:
				pages[playerNumber].chips++;
				amount = 1;
				break;
			case GS_T_LUCKY_DIP_END:
				pages[playerNumber].chips++;
				amount = 1;
				break;
			case GS_T_SUPER_MYSTERY_END:
				// The prize comes from data[2] in onData.
				pages[playerNumber].chips += prize;
				amount = prize;
				break;
			case GS_T_SUPER_LUCKY_DIP_END:
				// A chip moves from the opponent only if the opponent has one, so chips never go
				// below zero here.
				if(pages[pages[playerNumber].opponentId()].chips > 0)
				{
					// the winner takes a point from the other player
					pages[playerNumber].chips++;
					pages[pages[playerNumber].opponentId()].chips--;
					amount = 1;
				}
				else
				{
					amount = 0;
				}
				break;
			case GS_T_EVEN_STEVENS_END:
				// A winner at 7 chips gets 2 and reaches 9; a winner at 8 gets 1 and also reaches
				// 9.
				if(pages[playerNumber].chips <= 7)
					amount = 2;
				else
					amount = 1;

				pages[playerNumber].chips += amount;
				break;

		}
		return amount;
	}

	/**
	 * Returns a mini-game START state. Demo mode picks only between one-armed bandit and duels.
	 */
	private int pickRandomSlot() {
		int[] extraCards = {GS_T_LUCKY_DIP_START, GS_T_ONE_ARMED_BANDIT_START, GS_T_SUPER_MYSTERY_START, GS_T_SUPER_LUCKY_DIP_START, GS_T_EVEN_STEVENS_START, GS_T_DUELS_START};
		int stater;

		if(AppInfo.demoEnabled){
			int states[] = {extraCards[1], extraCards[5]};			
			stater = MainGameCanvas.randomInt(2);
			return states[stater];
		}
		// avoid the same game type three times in a row
		stater = MainGameCanvas.randomInt(6);
		// Draws again only when the pick matches both earlier picks; after picks 2, 2 a third 2 is
		// drawn again, so a game type appears at most twice in a row.
		while (((stater == prevPick) && (stater == lastPick))){
			stater = MainGameCanvas.randomInt(6);
		}

		prevPick = lastPick;
		lastPick = stater;
		return extraCards[stater];
	}

	/**
	 * Player 0 leads in mode 1 and player 1 otherwise. A mini-game START rotates the starter
	 * before its first deal, so with two players player 0 leads the first mini-game.
	 */
	private static int initialPlayer() {
		return (GameScreen.mode == 1) ? 0 : 1;
	}
	

	private static int nextPlayer(int player) {
		player = (player + 1) % MainGameCanvas.playerCount;
		return player;
	}

	/**
	 * Starts from the identity order and makes three passes that swap each position with a random
	 * one. Demo mode shuffles only the first six entries and leaves the rest in order. The deck
	 * needs getRecordSize() + 1 slots for the terminator.
	 */
	private static void shuffleDeck() {
		int[] a = new int[TextPack.getRecordSize()];
		for (int i = 0; i < a.length; i++) {
			a[i] = (byte) i;
		}

		int deckLen = 0;
		if(AppInfo.demoEnabled){
			deckLen = 6;
		}else{
			deckLen = a.length;
		}

		for (int count = 0; count < 3; count++) {
			for (int i = 0; i < deckLen; i++) {
				int j = MainGameCanvas.randomInt(deckLen);

				int tmp = a[i];
				a[i] = a[j];
				a[j] = tmp;
			}
		}

		int i = 0;
		while (i < TextPack.getRecordSize()) {
			TextPack.deck[i] = (byte) a[i];
			i++;
		}

		TextPack.deck[i] = 127;

	}

	/**
	 * Carries out one step of the state machine per call, then ticks every page.
	 */
	public final void tick(int cmd) {
		int i;
		switch (this.state) {
			// Deals one more card each after a draw and moves straight to the END state.
			// dealPending stays true, so the next visit to this mini-game's START deals again and
			// rotates the starter.
			case 13:
				dealPending = true;
				dealCards(1);

				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(toStartingState(nextState), keyBuffer, pageData[i]);
					else
						pages[i].handleInput(toStartingState(nextState) + 1, keyBuffer, pageData[i]);
				}
				state = nextStateFor(nextState);
				break;

			// The START cases share one pattern: deal if due, send role codes, then wait in END
			// for onData. Lucky dip and super mystery deal three cards each; the others deal one.
			case GS_T_DUELS_START:
				if (dealPending) {
					dealPending = false;
					startPlayer = roundStarter = nextPlayer(roundStarter);
					dealCards(1);
				}
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(61, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(61 + 1, keyBuffer, pageData[i]);
				}
				state = GS_T_DUELS_END;
				break;

			case GS_T_LUCKY_DIP_START:
				if (dealPending) {
					dealPending = false;
					startPlayer = roundStarter = nextPlayer(roundStarter);
					dealCards(3);
				}
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(11, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(11 + 1, keyBuffer, pageData[i]);
				}
				state = GS_T_LUCKY_DIP_END;
				break;

			case GS_T_SUPER_LUCKY_DIP_START:
				if (dealPending) {
					dealPending = false;
					startPlayer = roundStarter = nextPlayer(roundStarter);
					dealCards(1);
				}
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(41, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(41 + 1, keyBuffer, pageData[i]);
				}
				state = GS_T_SUPER_LUCKY_DIP_END;
				break;

			case GS_T_SUPER_MYSTERY_START:
				if (dealPending) {
					dealPending = false;
					startPlayer = roundStarter = nextPlayer(roundStarter);
					dealCards(3);
				}
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(31, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(31 + 1, keyBuffer, pageData[i]);
				}
				state = GS_T_SUPER_MYSTERY_END;
				break;

				case GS_T_ONE_ARMED_BANDIT_START:
				if (dealPending) {
					dealPending = false;
					startPlayer = roundStarter = nextPlayer(roundStarter);
					dealCards(1);
				}
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(21, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(21 + 1, keyBuffer, pageData[i]);
				}
				state = GS_T_ONE_ARMED_BANDIT_END;
				break;

			case GS_T_EVEN_STEVENS_START:
				if (dealPending) {
					dealPending = false;
					startPlayer = roundStarter = nextPlayer(roundStarter);
					dealCards(1);
				}
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(51, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(51 + 1, keyBuffer, pageData[i]);
				}
				state = GS_T_EVEN_STEVENS_END;
				break;

			// Plain game setup: the deck is split evenly, for example 10 each from 20 records, or
			// 3 each in demo mode. The first message is markers rather than keyBuffer.
			case 1:
				shuffleDeck();

				pages[0].chips = 0;
				pages[1].chips = 0;

				if(AppInfo.demoEnabled){
					dealCards(3);	
				}else{
					dealCards(TextPack.getRecordSize() / this.getCount());
				}

				startPlayer = initialPlayer();

				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(1, TextPack.markers, pageData[i]);
					else
						pages[i].handleInput(1 + 1, TextPack.markers, pageData[i]);
				}
				state = 3;
				break;

			// Next trick of the plain game, sent with the previous result in keyBuffer.
			case 2:
				for (i = 0; i < this.getCount(); i++) {
					if (startPlayer == i)
						pages[i].handleInput(1, keyBuffer, pageData[i]);
					else
						pages[i].handleInput(1 + 1, keyBuffer, pageData[i]);
				}
				state = 3;
				break;

			// Mini-game setup: picks the first game and seeds keyBuffer with the 11 marker bytes.
			// The following tick handles the START state and deals, because dealPending is set.
			case GS_T_LUCKY_DIP_ROUND_START:
				shuffleDeck();
				roundStarter = startPlayer = initialPlayer();


				nextState = state = pickRandomSlot();

				for (i = 0; i < 11; i++) {
					TextPack.keyBuffer[i] = TextPack.markers[i];
				}

				pages[0].chips = 0;
				pages[1].chips = 0;
				dealPending = true;
				break;

			// State 6 has no case, so later ticks only tick the pages.
			case GS_T_GAME_END:
				pages[0].handleInput(3, keyBuffer, pageData[0]);
				pages[1].handleInput(3, keyBuffer, pageData[1]);

				state = 6;
				break;

			case GS_T_LUCKY_DIP_MINI_GAME_START:
				pages[0].handleInput(7, keyBuffer, pageData[0]);
				pages[1].handleInput(7, keyBuffer, pageData[1]);

				state = 6;
				break;

			// Counts each finished deal in delayMillis; gameResult reads this count in demo mode.
			case 12:
				collectCards();
				state = nextState = pickRandomSlot();

				GameScreen.delayMillis++;
				dealPending = true;
				break;

			default:
				break;

		}

		for (i = 0; i < super.getCount(); i++) {
			pages[i].tick();
		}
	}

	public final void paint(Graphics g) {
		MainGameCanvas.localPlayer.paint(g);
	}

	/**
	 * Maps a mini-game START or END state to the base role code its START case sends (11, 21, up
	 * to 61), or 0 for any other state.
	 */
	private static int toStartingState(int state) {
		int tmp;
		switch (state) {
		case GS_T_LUCKY_DIP_START:
		case GS_T_LUCKY_DIP_END:
			tmp = 11;
			break;
		case GS_T_ONE_ARMED_BANDIT_START:
		case GS_T_ONE_ARMED_BANDIT_END:
			tmp = 21;
			break;

		case GS_T_SUPER_MYSTERY_START:
		case GS_T_SUPER_MYSTERY_END:
			tmp = 31;
			break;

		case GS_T_SUPER_LUCKY_DIP_START:
		case GS_T_SUPER_LUCKY_DIP_END:
			tmp = 41;
			break;

		case GS_T_EVEN_STEVENS_START:
		case GS_T_EVEN_STEVENS_END:
			tmp = 51;
			break;

		case GS_T_DUELS_START:
		case GS_T_DUELS_END:
			tmp = 61;
			break;

		default:
			tmp = 0;
			break;
		}
		return tmp;
	}

	/**
	 * Maps a START state to its END state, or 0 for any other state.
	 */
	private static int nextStateFor(int state) {
		int tmp;
		switch (state) {
		case GS_T_LUCKY_DIP_START:
			tmp = GS_T_LUCKY_DIP_END;
			break;
		case GS_T_ONE_ARMED_BANDIT_START:
			tmp = GS_T_ONE_ARMED_BANDIT_END;
			break;

		case GS_T_EVEN_STEVENS_START:

			tmp = GS_T_EVEN_STEVENS_END;
			break;

		case GS_T_SUPER_LUCKY_DIP_START:
			tmp = GS_T_SUPER_LUCKY_DIP_END;
			break;

		case GS_T_SUPER_MYSTERY_START:
			tmp = GS_T_SUPER_MYSTERY_END;
			break;

		case GS_T_DUELS_START:
			tmp = GS_T_DUELS_END;
			break;

		default:
			tmp = 0;
			break;
		}
		return tmp;
	}
}
