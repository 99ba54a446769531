/*
 * Manages a table of sprite slots plus fonts and scene drawing. cellIds holds two shorts per slot,
 * a resource id and a flag word; cellFlags holds bit 1 for loaded, 2 for wanted and 4 for pinned.
 * loadLevel sizes and fills the tables, markFlags and setFlag request slots, and loadNextSprite
 * loads one requested slot per call, returning false when none are left. unloadUnused drops slots
 * that are neither wanted nor pinned. drawScene paints a background and a progress bar, with plain
 * drawing when sprite 0 or 7 is not there.
 */
import javax.microedition.lcdui.Graphics;

public final class GameGraphics 
{

    /**
     * Entry 0 is read as the bar's half height.
     */
    static short[] layoutIds;
    static short[] cellIds;
    static Sprite[] sprites;
    static int[] cellFlags;
    static int spriteCount;
    static Font[] objects;
    static int objectCount;
 
    /**
     * Resource id given to the first record's slot by updateCellIds.
     */
    static int baseId;

    /**
     * Six ints per font: resource, font id, style, colour, scale and palette, read in that layout
     * by loadObjects.
     */
    static int[] objectData = 
    {
       0, 1, 0, 0x00ffffff, 0, 0,
       2, 3, 0, 0x00ffffff, -2, 0,
       4, 5, 0, 0x00ffffff, -2, 0,        
    };

    static short[] layoutTable = 
    {
      8,
      (short)-3,	
      (short)-8,                                  
      48, 
      16,
      8,            
      8,
      6,
      (short)-1,	
      4,
    };

    /**
     * Copied into the id entries of slots 0 to 37 for level 5.
     */
    static short[] cellIdTable =
    {
        6, 7, 15, 8, 9, 16, 10, 11, 17, 18, 19, 20, 12, 13, 14, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
        31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43
    };
	GameGraphics() {}


	/**
	 * Makes 98 slots, with every id, flag word and flag set to 0. Only level 5 fills ids and sets
	 * layoutIds and baseId; other levels keep the earlier values of those two.
	 */
	public static void loadLevel(int level) {
        spriteCount = 98;
        
        sprites = new Sprite[spriteCount];
        cellFlags = new int[spriteCount];

        cellIds = new short[spriteCount * 2];

        for (int i = 0; i < cellIds.length; i++)
            cellIds[i] = 0;


        switch (level) {
            case 5:
                final short[] CELL_IDS = cellIdTable;

                layoutIds = layoutTable;
                baseId = 44;
    
                for (int i = 0; i < CELL_IDS.length; i++) {
                    // i << 1 is slot i's id entry; the flag entries stay 0.
                    cellIds[(i << 1) + 0] = CELL_IDS[i];
                }
                break;
    
        }
        
        StageScreen.selectLayout(level);
    }

    /**
     * Gives slot 38 + i the id baseId + i, one slot per record; for example, record 0 gets slot 38
     * and id 44 after level 5. 38 + getRecordSize() must not exceed 98.
     */
    public static void updateCellIds() {
        for (int i = 0; i < TextPack.getRecordSize(); i++)
        	 cellIds[((38 + i) << 1)+0] = (short)(baseId + i);
    }

    /**
     * Builds one Font per six-int record; objectData gives three. A negative font id leaves that
     * entry null.
     */
    public static void loadObjects(int screen)
    {
            int[] OBJ_DATA;

            OBJ_DATA = null;
            switch (screen) {
                case 5:            OBJ_DATA = objectData;            break;
            }
  
            objectCount = OBJ_DATA.length / 6;
            objects = new Font[objectCount];

            for (int idx = 0; idx < objectCount; idx++) {

                final int base = idx * 6;

                final int resB = OBJ_DATA[base];
                final int fontId = OBJ_DATA[base + 1];
                       
                final int colour = OBJ_DATA[base + 3];
                final int style = OBJ_DATA[base + 2];

                final int scale = OBJ_DATA[base + 4];
                final int palette = OBJ_DATA[base + 5];
         
                if (fontId >= 0) {
                    objects[idx] = new Font(fontId, resB, colour, style, BoxALMidlet.showLeaderboard);
                    objects[idx].setPalette(palette);
                    objects[idx].setScale(scale);
                } 
            }
    }
        
        
    /**
     * Sets the wanted bit plus any extra bits, such as 4 to pin the slot.
     */
    static void markFlags(short[] ids, int flags) {
        for (int i = 0; i < ids.length; i++)
            cellFlags[ids[i] ] |= (2 | flags);
    }


    static void setFlag(int index) {
        cellFlags[index] |= 2;
    }


    /**
     * Clears the wanted bit except on pinned slots.
     */
    static void clearFlags() {
            for (int i = 0; i < cellFlags.length; i++) {
                    if ((cellFlags[i] & 4) == 0)
                            cellFlags[i] &= ~2;
            }
    }

    /**
     * Counts slots that are wanted but not yet loaded.
     */
    static int countFlagged()
    {
    	int count;
    	count = 0;
        for (int i = 0; i < cellFlags.length; i++)
        {
            if ((cellFlags[i] & 3) == 2)
            	count++;
        }
        return count;
    }
    

    /**
     * Takes the first wanted, unloaded slot. Success sets the loaded bit; failure zeroes all of
     * its flags so it is not tried again. Returns true whenever a slot was handled.
     */
    static boolean loadNextSprite() {
            for (int i = 0; i < cellFlags.length; i++) {
                    if ((cellFlags[i] & 3) == 2) {
                            if (loadSprite(i)) {
                                cellFlags[i] |= 1;
                            } else {
                                cellFlags[i] = 0;// not existing
                            }
                            return true;
                    }
            }
            return false;
    }


    /**
     * Id -1 or a resource type other than 1 loads nothing. Flag bits 0x200 and 0x400 become the
     * flip values given to Sprite.load, and 0x800 applies a tint whose last value is 128.
     */
    static boolean loadSprite(int index) {

            final int base = index << 1;

            final short id = cellIds[base];
            final short flag = cellIds[base + 1];

            if (id == -1) {
                    return false;
            }

            if (GameBase.getType(id) != 1) {
                    return false;
            }

            int flips = 0;

            if ((flag & 0x200) != 0) {
                flips = 8192;
            }
            if ((flag & 0x400) != 0) {
                flips |= 0x4000;
            }

            final boolean translucent = (flag & 0x800) != 0;

            try 
            {
                sprites[index] = Sprite.load(id, flips);
	
		if (translucent) 
                {
                    sprites[index].setTint(256, 256, 256, 128);
                }
		sprites[index].init();
	
                return true;
            } 
            catch (Throwable e) 
            {
            	new StringBuffer().append("LoadGFX(): ").append(e).toString();
		// On failure the slot is left empty and the caller clears its flags.
		sprites[index] = null;
        	return false;
            }
            
    }


    /**
     * Drops every slot that is neither wanted nor pinned.
     */
    static void unloadUnused() {
            for (int i = 0; i < cellFlags.length; i++) {
                if ((cellFlags[i] & 6) == 0) {
                    cellFlags[i] &= ~1;
                    sprites[i] = null;
                }
            }
    }


    static void unloadSprite(int index) {
            if ((cellFlags[index] & 6) == 0) {
                    cellFlags[index] &= ~1;
                    sprites[index] = null;
            }
    }


    /**
     * For loaded slots whose flag word has 0x100 set, the low byte is the frame; flag 0x105
     * selects frame 5.
     */
    static void updateSprites() 
    {
        short frame;
        for (int i = 0; i < spriteCount; i++) 
        {
        	if ((cellFlags[i] & 1) != 0 && ((frame = cellIds[(i << 1) + 1]) & 0x100) != 0)
                    sprites[i].setFrame(frame & 0xff);
        }
    }


    public static boolean isLoaded(int index) {

            // Indexes past the table report not loaded.
            if (index >= spriteCount) {
                    return false;
            }

            if ((cellFlags[index] & 1) != 0) {
                return true;
            }

        return false;
        }


    /**
     * ratio is progress in 256ths, where 256 fills the bar.
     */
    static void drawScene(Graphics g, int ratio) {
        drawBackground(g);
        drawBar(g, ratio, false);
    }


    static void drawBackground(Graphics g) {
            
        if (isLoaded(0)) {
        	g.setColor(0x000000);
                sprites[0].draw(g, MainGameCanvas.centerX, MainGameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // Steps in 8.8 fixed point, so the grey rises by 55 levels over the screen height. At
        // height 320 each step is 44, and the colour goes from 100 at the bottom row to about 155
        // at the top.
        int stepR = (55 << 8) / MainGameCanvas.screenHeight;
        int stepG = (55 << 8) / MainGameCanvas.screenHeight;
        int stepB = (55 << 8) / MainGameCanvas.screenHeight;


        int red = (100 << 8);
        int green = (100 << 8);
        int blue = (100 << 8);
    	// Fills a fixed 240 by 320 area black before the gradient.
    	if (BoxALMidlet.showAds) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
    	}
        for (int y = MainGameCanvas.screenHeight; y >= 0; y--) 
        {
            g.setColor(red >> 8, green >> 8, blue >> 8);
            g.fillRect(0, y, MainGameCanvas.screenWidth, 1);
            red += stepR;
            green += stepG;
            blue += stepB;
        }
        
        
    }


		/**
		 * With sprite 7 there, frame 1 goes at middle = progress * height / 256 and tiles are
		 * stacked above it. At height 320, progress 128 and size 16, middle is 160 and rows is 10,
		 * giving tiles from y -16 to 144.
		 */
		private static void drawBar(Graphics g, int progress, boolean head) {
			
	        Sprite spr;

	        if ((spr = sprites[7]) != null)
	        {   
	            int size = spr.getSize(0);
	            int middle = (progress * MainGameCanvas.screenHeight) / 256;

                    int rows = (progress * MainGameCanvas.screenHeight) / (size << 8);

	            spr.drawFrame(g, 0, middle, 1, 0);
	            for (int i = rows; i >= 0; i--)
	            {
	                spr.draw(g, 0, middle - i * size - size, 0);
	            }
	            
	        } 
	        else 
	        {
	            final short halfHeight = layoutIds[0];
	    
	            int y;
	    
	            if (head)
	                y = halfHeight;
	            else
	                y = MainGameCanvas.screenHeight - (halfHeight << 2);
	    
	            // Without the sprite, a bar is drawn with one eighth of the width as padding on
	            // each side. At width 240 MAX_WIDTH is 180, and progress 128 fills 90 pixels in
	            // two shades of green.
	            int xpadding = (MainGameCanvas.screenWidth >> 3);
	    
	            final int MAX_WIDTH = MainGameCanvas.screenWidth - (xpadding << 1);
	                    final int x = (MAX_WIDTH * progress) >> 8;
	    
	            g.setColor(60, 90, 0);
	            g.drawRect(xpadding - 2, y - 1, MAX_WIDTH + 3,
	                        (halfHeight << 1) + 1);
	    
	            g.setColor(120, 180, 0);
	            g.fillRect(xpadding - 1, y, x + 2, halfHeight);
	    
	            g.setColor(90, 135, 0);
	                    g.fillRect(xpadding - 1, y + halfHeight, x + 2, halfHeight);
	    
	    
	    
	        }
		}

}
