#!/usr/bin/env python3
"""Writes the data files the game reads, into src/main/resources/:

  TTPACK      the card pack (format: TextPack.loadResource / buildIndex)
  language    the texts by id, in English and German (format: GameBase.loadData)
  boxal.inf   the config lines BoxALMidlet.readConfigFile reads
  *.mid/*.wav SoundManager.soundFiles as silent placeholders, each saying so in a
              MIDI text event or a WAV LIST/INFO comment

Standard library only; every run writes the same bytes.

TTPACK, integers little-endian:
  8 bytes   the pack's identity (phones compare it before a Bluetooth game)
  u16 M, M bytes meta: [0] E stats, [1] N cards, [2 + e] decimal digits of stat e
  u8 P, P x 5-byte table codes, P x (u16 L, L bytes string table)
  N x (u16 K, K bytes = E int32 values, u16 D, D bytes PNG picture)
  A string table holds 1 + 3N + 4E strings, each u16 length + modified UTF-8:
  0 the pack title; card i: 3i+1 name, 3i+2 unused, 3i+3 description;
  stat e: 3N+1+4e name, +1 unit, +2 second unit, +3 unused;
  then E flag bytes (2 = the lower value wins).

language, UTF-8, lines ended by '\\n': line 1 the language codes, tab-separated;
then `id<TAB>text in language 0<TAB>text in language 1`, ids ascending.
'|' in a text is a line break; text 0 is the language's own name.
"""

import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')

LANGUAGES = ['en-gb', 'de-de']

# ---------------------------------------------------------------- the pack

PACK_ID = b'PAPEAKS1'
TITLE = ('Peaks of the World', 'Gipfel der Welt')

# name, unit, second unit, decimal digits, lower wins
STATS = [
    (('Height', 'H\u00f6he'), (' m', ' m'), ('', ''), 0, False),
    (('Prominence', 'Schartenh\u00f6he'), (' m', ' m'), ('', ''), 0, False),
    (('First climbed', 'Erstbesteigung'), ('', ''), ('', ''), 0, True),
    (('Difficulty', 'Schwierigkeit'), ('/10', '/10'), ('', ''), 1, False),
    (('Expedition', 'Expedition'), (' days', ' Tage'), ('', ''), 0, False),
]

# name, description, values (difficulty in tenths), picture colour.
# The demo deals 6 cards, so the pack holds 6. Tie: Everest and Kangchenjunga on Expedition.
CARDS = [
    (('Mount Everest', 'Mount Everest'),
     ('The highest mountain on Earth, on the border of Nepal and Tibet. '
      'First climbed by Hillary and Tenzing.',
      'Der h\u00f6chste Berg der Erde, an der Grenze von Nepal und Tibet. '
      'Zuerst bestiegen von Hillary und Tenzing.'),
     (8849, 8849, 1953, 85, 60), (70, 120, 200)),
    (('K2', 'K2'),
     ('The second highest mountain, in the Karakoram. Steep, cold and '
      'feared by climbers.',
      'Der zweith\u00f6chste Berg, im Karakorum. Steil, kalt und von '
      'Bergsteigern gef\u00fcrchtet.'),
     (8611, 4020, 1954, 98, 65), (150, 50, 50)),
    (('Kangchenjunga', 'Kangchendz\u00f6nga'),
     ('The third highest mountain, on the border of Nepal and India. Its '
      'name means "five treasures of the snow".',
      'Der dritth\u00f6chste Berg, an der Grenze von Nepal und Indien. Sein '
      'Name bedeutet "f\u00fcnf Sch\u00e4tze des Schnees".'),
     (8586, 3922, 1955, 92, 60), (60, 140, 70)),
    (('Denali', 'Denali'),
     ('The highest peak of North America, in Alaska. Bitter cold and '
      'storms make it hard.',
      'Der h\u00f6chste Gipfel Nordamerikas, in Alaska. Eisige K\u00e4lte und '
      'St\u00fcrme machen ihn schwer.'),
     (6190, 6144, 1913, 70, 21), (120, 70, 160)),
    (('Aconcagua', 'Aconcagua'),
     ('The highest mountain of the Americas, in the Andes of Argentina. '
      'Long, but not steep on its normal route.',
      'Der h\u00f6chste Berg Amerikas, in den Anden Argentiniens. Lang, aber '
      'auf dem Normalweg nicht steil.'),
     (6961, 6961, 1897, 45, 18), (190, 130, 40)),
    (('Kilimanjaro', 'Kilimandscharo'),
     ("Africa's highest mountain, a lone volcano in Tanzania. Hikers reach "
      'its top without ropes.',
      'Afrikas h\u00f6chster Berg, ein einzelner Vulkan in Tansania. Wanderer '
      'erreichen den Gipfel ohne Seil.'),
     (5895, 5885, 1889, 25, 7), (200, 90, 30)),
]


def modified_utf8(text):
    """Java's DataOutputStream.writeUTF body: no NUL byte, surrogates apart."""
    out = bytearray()
    units = text.encode('utf-16-le')
    for unit in struct.unpack('<%dH' % (len(units) // 2), units):
        if 0 < unit < 0x80:
            out.append(unit)
        elif unit < 0x800:
            out += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            out += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return bytes(out)


def string_table(lang):
    strings = [TITLE[lang]]
    for name, description, _, _ in CARDS:
        strings += [name[lang], '', description[lang]]
    for name, unit, unit2, _, _ in STATS:
        strings += [name[lang], unit[lang], unit2[lang], '']
    out = bytearray()
    for s in strings:
        body = modified_utf8(s)
        out += struct.pack('<H', len(body)) + body
    for stat in STATS:
        out.append(2 if stat[4] else 0)
    return bytes(out)


def png(width, height, rows):
    """An 8-bit RGB PNG; rows is a list of `height` lists of (r, g, b)."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b''.join(b'\0' + bytes(v for px in row for v in px) for row in rows)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def card_picture(colour):
    """40x40: a flat sky of the card's colour, a grey peak with a white cap."""
    size = 40
    rows = []
    for y in range(size):
        row = []
        for x in range(size):
            half = (y - 6) * 2 // 3          # the peak's half width at this row
            if y >= 6 and abs(x - 20) <= half:
                row.append((235, 235, 235) if y < 14 else (90, 90, 95))
            else:
                row.append(colour)
        rows.append(row)
    return png(size, size, rows)


def make_pack():
    meta = bytes([len(STATS), len(CARDS)] + [s[3] for s in STATS])
    out = bytearray(PACK_ID)
    out += struct.pack('<H', len(meta)) + meta
    out.append(len(LANGUAGES))
    for code in LANGUAGES:
        out += code.encode('ascii')
    for lang in range(len(LANGUAGES)):
        table = string_table(lang)
        out += struct.pack('<H', len(table)) + table
    for _, _, values, colour in CARDS:
        keys = struct.pack('<%di' % len(values), *values)
        picture = card_picture(colour)
        out += struct.pack('<H', len(keys)) + keys
        out += struct.pack('<H', len(picture)) + picture
    return bytes(out)


# ---------------------------------------------------------------- the texts

TEXTS = [
    # the language menu (screen 40) and soft key labels
    (0, 'English', 'Deutsch'),
    (1, 'Select', 'W\u00e4hlen'),
    (2, 'Exit', 'Ende'),
    (3, 'Back', 'Zur\u00fcck'),
    (4, 'Continue', 'Weiter'),
    (5, 'Buy', 'Kaufen'),
    (6, 'No', 'Nein'),
    (7, 'Yes', 'Ja'),
    (8, 'Menu', 'Men\u00fc'),
    # pause screen, keys / touch
    (12, 'Paused|Press any key', 'Pause|Beliebige Taste dr\u00fccken'),
    (13, 'Paused|Tap the screen', 'Pause|Bildschirm antippen'),
    (14, 'Demo', 'Demo'),
    # main menu
    (17, 'Options', 'Optionen'),
    (18, 'Help', 'Hilfe'),
    (20, 'About', '\u00dcber'),
    (21, 'More games', 'Weitere Spiele'),
    (22, 'Buy full game', 'Vollversion'),
    (23, 'Exit', 'Beenden'),
    (24, 'Enable sound?', 'Ton einschalten?'),
    (25, 'Sound: off', 'Ton: aus'),
    (26, 'Sound: effects', 'Ton: Effekte'),
    (27, 'Sound: on', 'Ton: an'),
    (28, 'Sound: off', 'Ton: aus'),
    (29, 'Sound: on', 'Ton: an'),
    (30, 'Exit the game?', 'Spiel beenden?'),
    (31, 'Quit this game?', 'Dieses Spiel abbrechen?'),
    (32, 'Open the shop page?|The game will close.',
         'Shop-Seite \u00f6ffnen?|Das Spiel wird beendet.'),
    (33, 'Thanks for playing the demo!|The full game has the whole pack, '
         'longer mini-game matches and Bluetooth search. Press Buy to get it.',
         'Danke f\u00fcrs Spielen der Demo!|Die Vollversion hat alle Karten, '
         'l\u00e4ngere Minispiel-Partien und die Bluetooth-Suche. Dr\u00fccke '
         'Kaufen, um sie zu holen.'),
    (34, 'Thanks for playing the demo!|The full game has the whole pack, '
         'longer mini-game matches and Bluetooth search.',
         'Danke f\u00fcrs Spielen der Demo!|Die Vollversion hat alle Karten, '
         'l\u00e4ngere Minispiel-Partien und die Bluetooth-Suche.'),
    # about (after the name and version)
    (35, 'A card battle of stats for one or two players.',
         'Ein Quartett-Kartenspiel f\u00fcr ein oder zwei Spieler.'),
    (36, 'Programming, cards and texts:|Proofs and algorithms',
         'Programmierung, Karten und Texte:|Proofs and algorithms'),
    (37, 'Mountain figures are rounded.', 'Die Bergdaten sind gerundet.'),
    # help: topics 67, 68, 39, 40
    (39, 'Controls', 'Steuerung'),
    (40, 'The menu', 'Das Men\u00fc'),
    (42, ': more games from the shop page.', ': weitere Spiele auf der Shop-Seite.'),
    (43, ': the full game from the shop page.', ': die Vollversion auf der Shop-Seite.'),
    (44, '- Help, About: the rules and the credits.|- Exit: leave the game.',
         '- Hilfe, \u00dcber: die Regeln und die Mitwirkenden.|- Beenden: das Spiel verlassen.'),
    (47, 'Quit game', 'Spiel abbrechen'),
    (48, 'The cards are shared out between both players. Whoever has the turn '
         'picks a stat on their top card, and both top cards are compared: the '
         'higher value wins, but for First climbed the earlier year wins. The '
         'winner takes both cards and has the next turn. On a draw both cards '
         'go to a pile that the next winner takes too. Whoever runs out of '
         'cards loses.',
         'Die Karten werden auf beide Spieler verteilt. Wer am Zug ist, w\u00e4hlt '
         'einen Wert seiner obersten Karte, und beide obersten Karten werden '
         'verglichen: der h\u00f6here Wert gewinnt, bei Erstbesteigung aber das '
         'fr\u00fchere Jahr. Der Gewinner bekommt beide Karten und ist wieder am '
         'Zug. Bei Gleichstand kommen beide Karten auf einen Stapel, den der '
         'n\u00e4chste Gewinner mitnimmt. Wer keine Karten mehr hat, verliert.'),
    (49, 'Each round a wheel picks one of six mini-games, played by the '
         'players in turn. The first to 9 chips wins (in the demo: the most '
         'chips after 2 mini-games).|'
         'Card Battle: 3 cards each, compare stats until one player has no '
         'cards left; the other wins 1 chip.|'
         'Quick Draw: 1 card each, one stat decides 1 chip.|'
         'Blind Pick: like Quick Draw, but the values are hidden.|'
         'Higher or Lower: pick a stat, then guess twice whether your next '
         'card is higher or lower; 1 chip per right guess, a wrong one ends it.|'
         'Chip Thief: steal a chip from the other player.|'
         'Bonus Chips: take 2 chips (1 from 8 chips on).',
         'In jeder Runde w\u00e4hlt ein Rad eines von sechs Minispielen, '
         'abwechselnd gespielt. Wer zuerst 9 Chips hat, gewinnt (in der Demo: '
         'die meisten Chips nach 2 Minispielen).|'
         'Kartenschlacht: je 3 Karten, Werte vergleichen, bis ein Spieler keine '
         'Karte mehr hat; der andere gewinnt 1 Chip.|'
         'Schnellduell: je 1 Karte, ein Wert entscheidet 1 Chip.|'
         'Blindwahl: wie Schnellduell, aber die Werte sind verdeckt.|'
         'H\u00f6her oder tiefer: w\u00e4hle einen Wert und rate zweimal, ob '
         'deine n\u00e4chste Karte h\u00f6her oder tiefer ist; 1 Chip pro '
         'Treffer, ein Fehler beendet den Zug.|'
         'Chip-Dieb: nimm dem anderen Spieler einen Chip ab.|'
         'Bonus-Chips: nimm 2 Chips (ab 8 Chips nur 1).'),
    (50, 'Menus: up and down move, left and right change an option, fire or '
         'the left soft key selects.|'
         'Game: up and down pick a stat, right shows the card info, left the '
         'stats again, fire plays the stat. Higher or Lower: up and down '
         'choose, fire confirms.|'
         'The right soft key opens the game menu.',
         'Men\u00fcs: hoch und runter bewegen, links und rechts \u00e4ndern eine '
         'Option, Feuer oder die linke Softtaste w\u00e4hlt.|'
         'Spiel: hoch und runter w\u00e4hlen einen Wert, rechts zeigt die '
         'Karteninfo, links wieder die Werte, Feuer spielt den Wert. H\u00f6her '
         'oder tiefer: hoch und runter w\u00e4hlen, Feuer best\u00e4tigt.|'
         'Die rechte Softtaste \u00f6ffnet das Spielmen\u00fc.'),
    (51, 'Touch: tap a row to select it, tap it again to confirm. Tap the '
         'labels at the bottom for the soft keys.',
         'Touch: tippe eine Zeile an, um sie zu w\u00e4hlen, und nochmal zum '
         'Best\u00e4tigen. Die Beschriftungen unten sind die Softtasten.'),
    (52, 'Game: tap a stat to select it, tap it again to play it. Tap the tabs '
         'to switch between stats and info, drag to scroll.',
         'Spiel: tippe einen Wert an und nochmal, um ihn zu spielen. Die '
         'Reiter wechseln zwischen Werten und Info, Ziehen bl\u00e4ttert.'),
    (53, '- Classic game, Mini-games: play against the phone.|'
         '- Wait for a player: play a friend over Bluetooth.|'
         '- Options: sound on or off.',
         '- Klassisches Spiel, Minispiele: gegen das Handy spielen.|'
         '- Auf Spieler warten: gegen Freunde \u00fcber Bluetooth.|'
         '- Optionen: Ton an oder aus.'),
    (56, 'In a game, the right soft key opens the game menu.',
         'Im Spiel \u00f6ffnet die rechte Softtaste das Spielmen\u00fc.'),
    # Bluetooth
    (58, 'Find a player', 'Spieler suchen'),
    (59, 'Wait for a player', 'Auf Spieler warten'),
    (60, 'Choose a phone', 'Handy w\u00e4hlen'),
    (61, 'Connecting...', 'Verbinde...'),
    (62, 'Waiting for a player...', 'Warte auf Spieler...'),
    (63, 'Searching...', 'Suche...'),
    (64, 'Bluetooth error', 'Bluetooth-Fehler'),
    (65, 'The connection was lost.', 'Die Verbindung wurde unterbrochen.'),
    (66, 'Against the phone', 'Gegen das Handy'),
    # game modes
    (67, 'Classic game', 'Klassisches Spiel'),
    (68, 'Mini-games', 'Minispiele'),
    # in the game
    (69, 'Choose a stat', 'W\u00e4hle einen Wert'),
    (70, 'Card Battle', 'Kartenschlacht'),
    (71, 'Chip Thief', 'Chip-Dieb'),
    (72, 'Quick Draw', 'Schnellduell'),
    (73, 'Blind Pick', 'Blindwahl'),
    (74, 'Higher or Lower', 'H\u00f6her oder tiefer'),
    (75, 'Bonus Chips', 'Bonus-Chips'),
    (76, 'Win all the cards', 'Gewinne alle Karten'),
    (77, 'Steal a chip', 'Klau einen Chip'),
    (78, 'One card each', 'Eine Karte je Spieler'),
    (79, 'Values hidden', 'Werte verdeckt'),
    (80, 'Guess the next card', 'Rate die n\u00e4chste Karte'),
    (81, 'Cards', 'Karten'),
    (82, 'Pile', 'Stapel'),
    (83, 'Stats', 'Werte'),
    (84, 'Info', 'Info'),
    (85, 'Correct!', 'Richtig!'),
    (86, 'Wrong!', 'Falsch!'),
    (88, 'Your turn', 'Du bist dran'),
    (89, "Opponent's turn", 'Gegner ist dran'),
    (90, 'You win!', 'Gewonnen!'),
    (91, 'You lose!', 'Verloren!'),
    (92, 'Draw!', 'Unentschieden!'),
    (93, 'Play again', 'Nochmal spielen'),
    (94, 'Next to play:', 'Am Zug:'),
    (95, 'Shuffling...', 'Mischen...'),
    (96, 'Score', 'Spielstand'),
    (98, "Opponent's choice...", 'Gegner w\u00e4hlt...'),
    (99, 'Please wait...', 'Bitte warten...'),
    (100, 'This card:', 'Diese Karte:'),
    (101, 'Higher or lower?', 'H\u00f6her oder tiefer?'),
    (102, 'Higher', 'H\u00f6her'),
    (103, 'Lower', 'Tiefer'),
    (104, 'No chips', 'Keine Chips'),
    (105, '+1 chip', '+1 Chip'),
    (106, '+2 chips', '+2 Chips'),
    (107, 'Nothing to steal!', 'Nichts zu holen!'),
    (109, 'Pick blind!', 'W\u00e4hle blind!'),
    (110, 'Your choice', 'Deine Wahl'),
    (112, 'You', 'Du'),
    (113, 'Opponent', 'Gegner'),
    (114, 'Your round', 'Deine Runde'),
    (115, "Opponent's round", 'Runde an Gegner'),
    (119, 'Unknown phone', 'Unbekanntes Handy'),
]


def make_language():
    lines = ['\t'.join(LANGUAGES)]
    last = -1
    for entry in TEXTS:
        assert entry[0] > last, entry
        last = entry[0]
        for text in entry[1:]:
            assert '\t' not in text and '\n' not in text, entry
            assert max(ord(c) for c in text) < 256, entry    # Font draws Latin-1
        lines.append('\t'.join([str(entry[0])] + list(entry[1:])))
    return ('\n'.join(lines) + '\n').encode('utf-8')


# ---------------------------------------------------------------- the config

# 13: pauseApp/startApp pause and resume the frame loop (AppState.engine)
# 14: full-screen canvas
# 65: soft keys = GameBase.soundTable[0] (left), [1] (right)
CONFIG = ['13,', '14,', '65,0,1']


def make_config():
    return ''.join(line + '\n' for line in CONFIG).encode('ascii')


# ---------------------------------------------------------------- the sounds

PLACEHOLDER_NOTE = 'BoxAL: silent placeholder sound'

MIDI_FILES = ['theme.mid', 'background.mid', 'wingame.mid']
WAV_FILES = ['key_select.wav', 'move_highlight.wav', 'key_back.wav', 'new_card.wav',
             'card_result.wav', 'spinner.wav', 'win_hand.wav', 'lose_hand.wav',
             'card_swoosh.wav']


def silent_midi():
    """Format 0, one track: a text event naming it, two seconds of rest, end of track."""
    note = PLACEHOLDER_NOTE.encode('ascii')
    track = (b'\x00\xff\x01' + bytes([len(note)]) + note   # text event
             + b'\x00\xff\x51\x03\x07\xa1\x20'     # tempo 500000 us per quarter
             + b'\x83\x00\xff\x2f\x00')           # 384 ticks (2 s) later: end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def silent_wav():
    """0.1 s of 8 kHz mono 8-bit PCM silence, with a LIST/INFO comment naming it."""
    rate, samples = 8000, 800
    data = b'\x80' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    note = PLACEHOLDER_NOTE.encode('ascii') + b'\0'
    info = b'INFO' + b'ICMT' + struct.pack('<I', len(note)) + note + b'\0' * (len(note) % 2)
    body = (b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'LIST' + struct.pack('<I', len(info)) + info
            + b'data' + struct.pack('<I', len(data)) + data)
    return b'RIFF' + struct.pack('<I', len(body)) + body


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('TTPACK', make_pack())
    write('language', make_language())
    write('boxal.inf', make_config())
    for name in MIDI_FILES:
        write(name, silent_midi())
    for name in WAV_FILES:
        write(name, silent_wav())


if __name__ == '__main__':
    main()
