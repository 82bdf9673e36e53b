package zone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ZoneGameCanvas extends GameCanvas
{
    // The map size in the game
    static final int MAP_WIDTH = 40, MAP_HEIGHT = 204;
    
    // Visible map area in tiles
    static final int VIEW_TILES_WIDTH = 12, VIEW_TILES_HEIGHT = 12;
    
    // Mode constants
    static final int MODE_NORMAL = 0, MODE_EDIT = 1;
    
    // Canvas status
    private static boolean backpackOpen = false, itemDetailOpen = false, statsOpen = false, battleOpen = false, gameOver = false,
            dialogOpen = false, questOpen = false, gameWon = false, monsterInfoOpen = false, introOpen = false, helpOpen = false, mapHidden = false;
    
    // Soft key codes
    final int leftSoftKey = 21, rightSoftKey = 22;

    // Item data
    private String  itemName;
    /**
     * Filled by loadItem for one item at a time and overwritten by every later call, including the
     * ones inside sortBackpack.
     */
    private int     itemType, itemMinPower, itemPower;
    private String  itemDescription;
    
    // Auxiliary variables 
    private int scrollOffset, cursorIndex, firstEmptySlot;
    
    // Backpack contents
    private int[]   backpack;
    
    /**
     * textScroll is a line index into the wrapped text. maxTextScroll is set by drawWrappedText.
     */
    private int selectedItem, textScroll, maxTextScroll;
    
    // Special items counters
    private int smallHealCount, healCount, largeHealCount, smallArmorCount, armorCount;
    
    // Player's character data 
    private int level, experience, health, armor, floatingDamage;
    /**
     * Set on a battle level-up and cleared by the paint that shows it.
     */
    private boolean levelUpPending = false;
    
    // Display data for traps
    private int effectTile;
    /**
     * Set by countAdjacentTraps for each side of the player.
     */
    private int upTraps;
    private int downTraps;
    private int rightTraps;
    private int leftTraps;
    
    // Monster Data
    private String monsterName;
    /**
     * Filled by loadMonster for one monster type at a time.
     */
    private int monsterLevel, monsterMaxHealth, monsterMinDamage, monsterMaxDamage, monsterExperience;
    
    // Battle data
    private int equippedWeapon, playerDamage, monsterDamage, targetX, targetY, monsterHealth, monsterType, experienceReward;
    
    // Building entrance position
    private int savedX, savedY;
    
    // Quest system
    // 0 - first talk with the stalker
    // 1 - Copper Note
    // 2 - Devil's Jelly
    // 3 - Eternal Battery (repairs the trap indicator)
    // 4 - the brother's medallion
    // 5 - Green Ray
    // 6 - Black Hole
    // 7 - Silver Tube
    // Values: 0 - not given, 1 - given, 2 - done
    private int[] questFlags;
    
    // The text shown at the moment
    private String messageText;
    
    // Map data
    private int[][] groundTiles, objectTiles;
    
    // Current Player Position
    private static int playerX, playerY, lastDx, lastDy, slideX, slideY;
    
    // Screen data
    private int screenWidth, screenHeight;
    
    // Rendering time and player's current sprite
    private long lastRenderMs;
    /**
     * Tile id of the player sprite: 61 down, 62 up, 63 left, 64 right.
     */
    private short playerSprite;
    
    // Fonts and font heights
    private Font defaultFont, labelFont;
    private int defaultFontHeight, labelFontHeight;
    
    // Debug mode variable
    private boolean debugMode;
    
    // The Display object and other variables for the game
    private Random random;
    /**
     * Opened and closed within each save or load. Only one record is ever kept.
     */
    private static RecordStore recordStore;
    private Display display;
    private static final String RECORD_STORE_NAME = "data";
    
    // Graphic resources for the game
    public  Image tileSheet, topPanel, bottomPanel, mapBuffer, indicatorImage, frameImage, winImage;
    
    // Saved clip rectangle
    private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    
    // Some variables for optimization in the drawMap method
    private int worldX, worldY, tileIndex, drawX, drawY;
    
    // Masks that clear one of the four bytes packed into an int
    private int[] byteMasks = {-256, -65281, -16711681, 16777215};
    
    // Objects drawn from several tiles and their widths (two rows each)
    private int[] multiTileIds = {121, 125, 129, 133, 81, 85, 89, 91};
    /**
     * Width for each id in multiTileIds at the same index, so both arrays must stay the same
     * length.
     */
    private int[] multiTileWidths = {2, 2, 2, 2, 2, 2, 1, 2};
    
    // Per level: experience needed, max health, max armor, accuracy in percent
    private int[][] levelTable = {{0, 0, 0, 0}, {700, 50, 20, 60}, {1500, 100, 40, 65}, {3000, 150, 60, 70}, {6000, 200, 80, 75},
            {12000, 250, 100, 80}, {25000, 300, 120, 85}, {50000, 350, 140, 90}, {100000, 400, 160, 95},
            {500000, 450, 180, 100}};
    
    public ZoneGameCanvas()
    {
        // false keeps key events flowing to keyPressed and keyRepeated.
        super(false);
        
        try
        {
            initResources();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Allocates all memory for variables and initializes graphic resources
    private void initResources() throws Exception
    {
        setFullScreenMode(true);
        // A garbage collection before each large allocation gives the images and map arrays as
        // much free heap as possible. An exception in loading is printed and leaves the remaining
        // fields unset.
        System.gc();
        tileSheet   = Image.createImage("/zone/res/gres.png");
        System.gc();
        winImage    = Image.createImage("/zone/res/win.png");
        System.gc();
        topPanel    = Image.createImage("/zone/res/Up.png");
        System.gc();
        bottomPanel = Image.createImage("/zone/res/Down.png");
        System.gc();
        indicatorImage = Image.createImage("/zone/res/pr.png");
        System.gc();
        frameImage  = Image.createImage("/zone/res/rama.png");
        System.gc();
        
        // Allocate memory for the game map
        mapBuffer    = Image.createImage(208, 208);
        System.gc();
        // Each column packs four map rows into one int, one byte per row, so 204 rows fit in 51
        // ints. MAP_HEIGHT must stay a multiple of 4, or the top rows would index past the array.
        groundTiles  = new int[MAP_WIDTH][MAP_HEIGHT / 4];
        System.gc();
        objectTiles  = new int[MAP_WIDTH][MAP_HEIGHT / 4];
        System.gc();
        // 25 slots. Stackable consumables share a slot each.
        backpack     = new int[25]; 
        // Flags 0 to 7 are used. Each holds 0 not given, 1 given, or 2 done.
        questFlags   = new int[10];
        random       = new Random();
        display      = Display.getDisplay(Zone.instance);
        System.gc();
        // Seeding from the clock gives different fights and miss rolls on each run.
        random.setSeed(System.currentTimeMillis());
        debugMode    = false;
        // Initial player sprite
        playerSprite = 61;
        screenWidth  = getWidth();
        screenHeight = getHeight();
        defaultFont  = Font.getDefaultFont();
        labelFont    = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFontHeight = defaultFont.getHeight();
        labelFontHeight   = labelFont.getHeight();
    }
    
    // Changes the tile value for the object
    private void setCell(int x, int y, byte ground, byte object)
    {
        // Stores two bytes for cell (x, y): the ground tile and the object label. Row y lives in
        // int y >>> 2 at bit offset (y & 3) * 8. For y = 6 that is int 1, bits 16 to 23.
        int temp;
        
        temp = groundTiles[x][y >>> 2];
        // The target byte is cleared first so the OR below cannot mix old and new bits. For y = 6,
        // byteMasks[2] zeroes bits 16 to 23.
        temp &= byteMasks[y & 0x3];
        // Masking with 0xFF keeps a negative byte from sign-extending over the other three rows in
        // the same int.
        temp |= (ground & 0xFF) << ((y & 0x3) << 3);
        groundTiles[x][y >>> 2] = temp;
        
        temp = objectTiles[x][y >>> 2];
        temp &= byteMasks[y & 0x3];
        temp |= (object & 0xFF) << ((y & 0x3) << 3);
        objectTiles[x][y >>> 2] = temp;
    }
    
    // Modifies only the object label
    private void setObject(int x, int y, byte object)
    {
        // Uses the same packing as setCell but leaves the ground layer alone. Pickups, kills,
        // drops and doors go through here.
        int temp;
        
        temp = objectTiles[x][y >>> 2];
        temp &= byteMasks[y & 0x3];
        temp |= (object & 0xFF) << ((y & 0x3) << 3);
        objectTiles[x][y >>> 2] = temp;
    }
    
    // Gets as a result the tile label
    private int getTile(int x, int y)
    {
        // The unsigned shift and the 0xFF mask give 0 to 255 whatever the sign of the stored byte.
        return (groundTiles[x][y >>> 2] >>> ((y & 0x3) << 3)) & 0xFF;
    }
    
    // Gets the sign of the object as a result
    private int getObject(int x, int y)
    {
        // Object labels are stored 60 below the ids used everywhere else, and 0 means an empty
        // cell. Callers test for 0 before adding 60.
        return (objectTiles[x][y >>> 2] >>> ((y & 0x3) << 3)) & 0xFF;
    }
    
    /**
     * Paints the map and HUD, then each open window. Later blocks paint over earlier ones, so item
     * details cover the backpack.
     */
    public void paint(Graphics g)
    {
        // Full-screen mode is set again on every paint and the size re-read, since switching modes
        // can change getWidth and getHeight.
        setFullScreenMode(true);
        
        screenWidth  = getWidth();
        screenHeight = getHeight();
        
        if(TitleScreen.gameLoaded && !mapHidden)
        {
            // Fill in the background
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            // Draw the map
            g.drawImage(mapBuffer, slideX - 16, -slideY, 0);
            
            // The player sprite is drawn at the map centre (80, 96) by clipping one 16 by 16 cell
            // and shifting the tile sheet under it.
            g.setClip(80, 96, 16, 16);
            g.drawImage(tileSheet, 80 - ((playerSprite - 1) % 16) * 16, 96 - ((playerSprite - 1) / 16) * 16, 0);
            // The HUD uses fixed coordinates for a 176 by 208 screen.
            g.setClip(0, 0, 176, 208);
            
            // Only positive values are drawn. Hot ground sets -1 to show damage without an effect
            // tile.
            if(effectTile > 0)
                drawTile(effectTile, g, 80, 96);
            
            // The damage number is drawn above the player on a dark box two pixels wider than the
            // text.
            if(floatingDamage != 0)
            {
                g.setColor(64, 64, 64);
                g.fillRect(79, 94 - defaultFont.getHeight(), defaultFont.stringWidth("" + floatingDamage) + 2, defaultFont.getHeight());
                g.setColor(255, 0, 0);
                g.drawString("" + floatingDamage, 80, 96 - defaultFont.getHeight(), 0);
            }
            
            g.drawImage(topPanel, 0, 0, 0);
            g.drawImage(bottomPanel, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
            
            // The trap indicator sits beside the weapon slot at (98, 180).
            drawTrapIndicator(g, 98, 180);
            
            // The outside frame of the weapon slot
            g.drawImage(frameImage, 48, 176, 0);
            // The picture of the weapon in the slot
            if(equippedWeapon != 0)
                drawTile(equippedWeapon, g, 50, 178);
            
            // Draw heart and armor icons
            drawTile(233, g, 2, 3);                             
            drawTile(235, g, 84, 3);    
            
            g.setColor(255, 255, 0);
            
            // Bracketed values are the maximums for the current level.
            g.drawString(":" + health + "(" + levelTable[level][1] + ")", 18, 2, 20);
            g.drawString(":" + armor  + "(" + levelTable[level][2] + ")", 100, 2, 20);
            
            if(debugMode)
                g.drawString("x=" + playerX + " y=" + playerY + " H=" + defaultFontHeight + " H=" + labelFontHeight, 2, 20, 20);
            
            g.drawString("ИНФО", 2, 202, Graphics.BASELINE | Graphics.LEFT);
            g.drawString("РЮКЗАК", 174, 202, Graphics.BASELINE | Graphics.RIGHT);
        }
        // Draw a bag
        if(backpackOpen)
        {
            int windowX = 18, windowY = 60, colorDiv = 1;

            // Dim the backpack while the item details are shown
            if(itemDetailOpen)
                colorDiv = 2;

            // Halving every channel dims the backpack while item details are open over it.
            g.setColor(99 / colorDiv, 110 / colorDiv, 70 / colorDiv);
            g.fillRect(windowX, windowY, 140, 140);
            g.setColor(255 / colorDiv, 255 / colorDiv, 200 / colorDiv);
            g.drawRect(windowX + 2, windowY + 2, 140 - 5, 140 - 5);

            // Seven visible rows of 16 pixels. cursorIndex 0 to 6 is relative to scrollOffset.
            for(int i = 0; i <=  7 - 1; i++)
            {
                if(backpack[scrollOffset + i] == 0)
                {
                    // The empty notice shows only when slot 0 is empty, which after sortBackpack
                    // means no items at all.
                    if(scrollOffset + i == 0)
                        g.drawString("**Рюкзак пуст.**", windowX + 18, windowY + 4 + 5 + i * 16, 0);
                }
                else
                {
                    int itemCount;
                    g.setColor(255 / colorDiv, 255 / colorDiv, 255 / colorDiv);
                    loadItem(backpack[scrollOffset + i]);

                    if(cursorIndex == i)
                        g.setColor(255 / colorDiv, 255 / colorDiv, 0);

                    // Consumables show the counter for their stack.
                    if(itemType == 1)
                    {
                        itemCount = 0;
                        if(backpack[scrollOffset + i] == 233)
                            itemCount = smallHealCount;
                        else if(backpack[scrollOffset + i] == 234)
                            itemCount = healCount;
                        else if(backpack[scrollOffset + i] == 215)
                            itemCount = largeHealCount;
                        else if(backpack[scrollOffset + i] == 235)
                            itemCount = smallArmorCount;
                        else if(backpack[scrollOffset + i] == 236)
                            itemCount = armorCount;

                        itemName += "-" + itemCount + "шт.";
                    }// конец if itemType == 1
                    g.drawString(itemName, windowX + 16 + 8, windowY + 4 + i * 16, 0);
                    drawTile(backpack[scrollOffset + i], g, windowX + 5, windowY + 5 + i * 16);
                }// конец else
            }// конец for

            g.setFont(labelFont);
            
            g.setColor(200 / colorDiv, 200 / colorDiv, 200 / colorDiv);
            g.drawString("Детали", windowX + 5, windowY + 140 - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(200 / colorDiv, 200 / colorDiv, 200 / colorDiv);
            g.drawString("Назад", windowX + 140 - 5, windowY + 140 - 3, Graphics.BOTTOM | Graphics.RIGHT);
            
            g.setFont(defaultFont);
        }// конец if backpackOpen

        if(itemDetailOpen)
        { // (окно детального описания вещи)

            int windowX = 32, windowY = 50, lineY = windowY + 24;

            g.setColor(99, 110, 70);
            g.fillRect(windowX, windowY, 130, 130);
            g.setColor(255, 255, 200);
            g.drawRect(windowX + 2, windowY + 2, 130 - 5, 130 - 5);

            // selectedItem was taken from the backpack when the details opened.
            loadItem(selectedItem);
            drawTile(selectedItem, g, windowX + 5, windowY + 5);
            g.drawString(itemName, windowX + 16 + 8, windowY + 5 + 2, 0);

            // drawWrappedText reads messageText, so the description is copied there first.
            messageText = itemDescription;
            // Weapons use one line for the damage range, so their description box is 16 pixels
            // shorter.
            if(itemType == 2)
            {
                g.drawString("Удар (" + itemMinPower + "-" + itemPower + ")", windowX + 5, lineY, 0);
                drawWrappedText(g, windowX + 5, lineY + 18, 130 - 9, 66, textScroll);
            }// конец if itemType
            else
                drawWrappedText(g, windowX + 5, lineY, 130 - 9, 82, textScroll);
            g.setColor(200, 200, 200);
            g.drawString("Назад", windowX + 130 - 5, windowY + 130 - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }// конец if itemDetailOpen

        if(dialogOpen)
        {
            int windowX = 8, windowY = 40, lineY = windowY + 5;

            g.setColor(99, 110, 70);
            g.fillRect(windowX, windowY, 160, 160);
            g.setColor(255, 255, 200);
            g.drawRect(windowX + 2, windowY + 2, 160 - 5, 160 - 5);

            drawWrappedText(g, windowX + 5, lineY, 160 - 9, 130, textScroll);

            g.setFont(labelFont);
            g.setColor(200, 200, 200);
            g.drawString("Далее", windowX + 160 - 5, windowY + 160 - 3, Graphics.BOTTOM | Graphics.RIGHT);
            
            g.setFont(defaultFont);
        }// конец if dialogOpen

        if(statsOpen || questOpen)
        {
            int windowX = 8, windowY = 30,
                lineY   = windowY + 25;

            g.setColor(99, 110, 70);
            g.fillRect(windowX, windowY, 160, 170);
            g.setColor(255, 255, 200);
            g.drawRect(windowX + 2, windowY + 2, 160 - 5, 170 - 5);

            g.setColor(255, 255, 200);
            if(statsOpen || questOpen == false)
            {
                drawTile(61, g, windowX + 5, windowY + 7);
                g.drawString("Уровень: " + level, windowX + 5, lineY, 0);
                lineY += defaultFontHeight;
                g.drawString("Опыт: " + experience + " (" + levelTable[level][0] + ")", windowX + 5, lineY, 0);
                lineY += defaultFontHeight;
                g.drawString("Жизнь: " + health + " (" + levelTable[level][1] + ")", windowX + 5, lineY, 0);
                lineY += defaultFontHeight;
                g.drawString("Защита: " + armor + " (" + levelTable[level][2] + ")", windowX + 5, lineY, 0);
                lineY += defaultFontHeight;
                g.drawString("Меткость: " + levelTable[level][3] + "%", windowX + 5, lineY, 0);
                lineY += defaultFontHeight;

                loadItem(equippedWeapon);
                // Damage scales with level exactly as in fightMonster. With no weapon, loadItem(0)
                // gives 0 to 1 times level.
                g.drawString("Удар: " + (itemMinPower * level) + "-" + (itemPower * level), windowX + 5, lineY, 0);
            }// конец if statsOpen
            else if(questOpen)
            {
                // questOpen shows the first quest in progress, in flag order.
                messageText = getQuestHint();
                drawWrappedText(g, windowX + 5, windowY + 5, 130 - 9, 130 - 9, 0);
            }// конец if questOpen

            g.setFont(labelFont);
            g.setColor(200, 200, 200);
            if(statsOpen)
                g.drawString("Задание", windowX + 5, windowY + 170 - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("Назад", windowX + 160 - 5, windowY + 170 - 3, Graphics.BOTTOM | Graphics.RIGHT);
            
            g.setFont(defaultFont);
        }// конец if statsOpen || questOpen

        if(battleOpen || monsterInfoOpen)
        {
            int windowX = 8, windowY = 40, lineY = windowY + 5 + 2;

            g.setColor(135, 0, 44);
            g.fillRect(windowX, windowY, 160, 160);
            g.setColor(255, 255, 200);
            g.drawRect(windowX + 2, windowY + 2, 160 - 5, 160 - 5);

            g.setColor(255, 255, 200);
            if(battleOpen)
            {
                drawTile(61, g, windowX + 5, lineY);
                // The number in brackets is the damage taken from the monster this turn.
                g.drawString((playerDamage > 0 ? "Удар: " + playerDamage : "Промах...") + " (" + (-monsterDamage) + ")", windowX + 5 + 16 + 4, lineY + 1, 0);

                lineY += 16 + 4;
                g.drawString("Жизнь: " + health + "  Защ.: " + armor, windowX + 5, lineY, 0);

                lineY += defaultFontHeight - 2 + 5;
                drawTile(monsterType, g, windowX + 5, lineY);
                g.drawString((monsterDamage > 0 ? "Удар: " + monsterDamage : "Промах...") + " (" + (-playerDamage) + ")", windowX + 5 + 16 + 4, lineY + 1, 0);

                if(monsterHealth > 0)
                {
                    lineY += 16 + 4;
                    g.drawString("Жизнь: " + (monsterHealth <= 0 ? 0 : monsterHealth), windowX + 5, lineY, 0);
                }// конец if monsterHealth
                // если монстр убит - показать полученный опыт.
                if(monsterHealth <= 0)
                {
                    lineY += defaultFontHeight;
                    g.drawString("Враг убит!", windowX + 5, lineY, 0);
                    lineY += defaultFontHeight;
                    g.drawString("Опыт: +" + experienceReward, windowX + 5, lineY, 0);
                }// конец monsterHealth <= 0
                
                // The flag is cleared once drawn, so the level-up notice appears in only one
                // paint.
                if(levelUpPending)
                {
                    levelUpPending = false;
                    g.setColor(0, 255, 0);
                    lineY += defaultFontHeight;
                    g.drawString("НОВЫЙ УРОВЕНЬ!", windowX + 5, lineY, 0);
                }// конец if levelUpPending
            }// конец if battleOpen
            else if(monsterInfoOpen)
            {
                // Monster stats are reloaded from the type of the last monster fought.
                loadMonster(monsterType);
                drawTile(monsterType, g, windowX + 5, lineY);
                g.drawString(monsterName, windowX + 24, lineY, 0);
                lineY += 18;

                g.drawString("Уровень: " + monsterLevel, windowX + 5, lineY, 0);
                lineY += defaultFontHeight;

                g.drawString("Жизнь: " + monsterMaxHealth, windowX + 5, lineY, 0);
                lineY += defaultFontHeight;

                g.drawString("Удар: (" + monsterMinDamage + "-" + monsterMaxDamage + ")", windowX + 5, lineY, 0);
                lineY += defaultFontHeight;

                g.drawString("Опыт: " + monsterExperience, windowX + 5, lineY, 0);
            }// конец if monsterInfoOpen

            g.setFont(labelFont);
            g.setColor(200, 200, 200);

            if(battleOpen)
            {
                g.drawString("Инфо", windowX + 5, windowY + 157, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("Далее", windowX + 160 - 5, windowY + 157, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else if(monsterInfoOpen)
                g.drawString("Назад", windowX + 160 - 5, windowY + 157, Graphics.BOTTOM | Graphics.RIGHT);
            
            g.setFont(defaultFont);
        }// конец if battleOpen || monsterInfoOpen
        
        // If the game is lost
        if(gameOver)
        {
            int centerX, textY;
            
            g.setColor(19, 19, 17);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The game-over screen draws over the menu's background image.
            g.drawImage(Zone.titleScreen.backgroundImage, 0, 0, 0);
            
            centerX = screenWidth / 2;
            textY = screenHeight / 2;
            
            g.setColor(255, 0, 0);
            
            g.drawString("ВЫ ПРОИГРАЛИ", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += 2 * defaultFontHeight;
            g.drawString("Опыт: " + experience, centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            g.drawString("Уровень: " + level, centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            
            g.setFont(labelFont);
            g.setColor(200, 200, 200);
            g.drawString("Меню", screenWidth - 4, screenHeight - 4, Graphics.BASELINE | Graphics.RIGHT);
            
            g.setFont(defaultFont);
        }// END OF GAME OVER
        
        // If the game is won
        if(gameWon)
        {
            int centerX, textY;
            
            g.setColor(100, 11, 14);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(winImage, 0, 0, 0);
            // The win text
            centerX = screenWidth / 2;
            textY = 24;
            
            g.setColor(0, 255, 0);
            
            g.drawString("Ну вот вы и нашли", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            
            g.drawString("Огненный Шар!", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            
            g.drawString("Теперь по преданию все,", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            
            g.drawString("что вы пожелаете -", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            
            g.drawString("исполнится.", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            
            g.drawString("Желайте осторожно!", centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight + 10;
            
            g.drawString("Опыт: " + experience, centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            textY += defaultFontHeight;
            
            g.drawString("Уровень: " + level, centerX, textY, Graphics.HCENTER | Graphics.BASELINE);
            
            g.setFont(labelFont);
            g.setColor(200, 200, 200);
            g.drawString("Меню", screenWidth - 4, screenHeight - 4, Graphics.BASELINE | Graphics.RIGHT);
            
            g.setFont(defaultFont);
        }// END OF GAME WON VIEW
        
        // Show intro
        if(introOpen)
        {
            // The clip is reset because earlier drawing may have left it narrowed.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(99, 110, 70);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 200);
            drawWrappedText(g, 2, 2, screenWidth - 4, screenHeight - 22, textScroll);
            g.setColor(255, 255, 255);
            g.drawString("Далее", screenWidth - 4, screenHeight - 4, Graphics.BASELINE | Graphics.RIGHT);
        }
        
        // This view shows help
        if(helpOpen)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            // Fill in the background
            g.setColor(99, 110, 70);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Type text
            g.setColor(255, 255, 200);
            drawWrappedText(g, 2, 2, getWidth() - 4, getHeight() - 22, textScroll);
            g.setColor(255, 255, 255);
            g.drawString("Назад", getWidth() - 4, getHeight() - 4, Graphics.BASELINE | Graphics.RIGHT);
        }// конец helpOpen
    }

    private void scrollText(int keyCode, int sign)
    {

        if(keyCode == getKeyCode(Canvas.DOWN) || keyCode == Canvas.KEY_NUM8) // прокрутить текст вниз
        {
            textScroll += sign;
            // DOWN stops at maxTextScroll from the last drawWrappedText. A negative maximum, for
            // text shorter than the box, is harmless because drawWrappedText treats a negative
            // start as 0.
            if(textScroll >= maxTextScroll)
                textScroll = maxTextScroll;
        }// конец если нажата DOWN
        if(keyCode == getKeyCode(Canvas.UP) || keyCode == Canvas.KEY_NUM2) // прокрутить текст вверх
        {
            textScroll -= sign;
            if(textScroll < 0)
                textScroll = 0;
        }// конец если нажата UP
    }
    
    /**
     * Holding a key repeats moves and scrolling, except while the map is hidden.
     */
    protected void keyRepeated(int keyCode)
    {
        if(mapHidden == false)
            keyPressed(keyCode);
    }

    /**
     * Only the first open window in this order handles the key. The backpack comes first but
     * yields to item details, which sit over it.
     */
    protected void keyPressed(int keyCode)
    {
        if(backpackOpen && itemDetailOpen == false)
        {
            if(keyCode == getKeyCode(Canvas.UP) || keyCode == Canvas.KEY_NUM2)
            {
                // Moving above the first visible row scrolls the list up one item instead.
                cursorIndex--;
                if(cursorIndex < 0)
                {
                    cursorIndex = 0;
                    scrollOffset--;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                }
            }
            // Scroll down
            if(keyCode == getKeyCode(Canvas.DOWN) || keyCode == Canvas.KEY_NUM8)
            {
                cursorIndex++;
                // The cursor stops at the last item, because firstEmptySlot is the count of items
                // after sortBackpack. With 3 items it cannot pass index 2.
                if(cursorIndex + scrollOffset >= firstEmptySlot)
                    cursorIndex--;
                else if(cursorIndex > 6)
                {
                    // Moving past the seventh row scrolls the list down one item.
                    cursorIndex = 6;
                    scrollOffset++;
                    if(scrollOffset > backpack.length)
                        scrollOffset = backpack.length;
                }

            }
            // Close the backpack
            if(keyCode == rightSoftKey)
                backpackOpen = false;
            
            // Open the item description
            if((keyCode == getKeyCode(FIRE)
                || keyCode == Canvas.KEY_NUM5 || keyCode == leftSoftKey) && (backpack[scrollOffset + cursorIndex] > 0))
            {
                // Empty slots cannot be opened, because the condition requires an id above 0.
                selectedItem = backpack[scrollOffset + cursorIndex];
                itemDetailOpen = true;
                textScroll = 0;
            }// конец if open item details
            
            // Throw an item to the floor if there is nothing here
            if(keyCode == Canvas.KEY_NUM1 && getObject(playerX, playerY) == 0
                && backpack[scrollOffset + cursorIndex] > 0)
            {
                // Only when the player's cell has no object, because the dropped item is stored in
                // that same object byte, and only a real item, as with the details above.
                selectedItem = backpack [scrollOffset + cursorIndex];
                dropItem(selectedItem);
            }
            
            // Use the thing
            if(keyCode == Canvas.KEY_NUM3)
            {
                // If this item is a weapon - close the bag to see the weapon slot.
                if(isWeapon (backpack[scrollOffset + cursorIndex]))
                    backpackOpen = false;

                // A weapon closes the backpack first so the newly equipped weapon is visible in
                // the slot.
                useItem (backpack[scrollOffset + cursorIndex]);
            }
        }// конец if (backpackOpen)
        else if(monsterInfoOpen)
        {// (мы ничего не можем делать во время показа окна информации о монстре)
            if(keyCode == rightSoftKey)
            {
                battleOpen = true;
                monsterInfoOpen = false;
            }// конец if rightSoftKey
            
        }// конец if monsterInfoOpen
        else if(battleOpen)
        {
            // return to the map and close battle information
            if(keyCode == rightSoftKey)
            {
                battleOpen = false;
                monsterInfoOpen = false;
            }
            // show information about the monster
            if(keyCode == leftSoftKey)
            {
                battleOpen = false;
                monsterInfoOpen = true;
            }
        }
        else if(helpOpen)
        {
            if(keyCode == rightSoftKey)
            {
                helpOpen = false;
                Display.getDisplay(Zone.instance).setCurrent(Zone.titleScreen);
            }
            scrollText (keyCode, 1);
        }
        else if(introOpen)
        {
            if(keyCode == rightSoftKey)
                introOpen = false;
            scrollText (keyCode, 1);
        }
        else if(itemDetailOpen)
        {// (there is a backpack in the background, but we don't look at it)
            if(keyCode == rightSoftKey)
                itemDetailOpen = false;

            // Start mini game
            if(keyCode == Canvas.KEY_NUM3 && selectedItem == 220)
            {
                // The hand-held game, item 220, can also be started from its detail window.
                Zone.gameScreen.startGame();
                Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);
            }
            scrollText(keyCode, 1);
        }
        else if(dialogOpen)
        {
            if(keyCode == rightSoftKey)
                dialogOpen = false;
            scrollText(keyCode, 1);
        }
        else if(questOpen)
        {
            if(keyCode == rightSoftKey)
            {
                questOpen = false;
                statsOpen = true;
            }
        }
        else if(statsOpen)
        {
            if(keyCode == rightSoftKey)
            {
                statsOpen = false;
                questOpen = false;
            }
            if(keyCode == leftSoftKey)
            {
                questOpen = true;
                statsOpen = false;
            }
        }
        else if(gameOver)
        {// если игрок проиграл игру
            if(keyCode == rightSoftKey)
            {// вернуться в меню.
                gameOver = false;
                Display.getDisplay (Zone.instance).setCurrent(Zone.titleScreen);
            }
        }
        else if(gameWon)
        {// если игрок победил
            // закрыть экран завершения и перейти в меню.
            if(keyCode == rightSoftKey)
            {
                gameWon = false;
                System.gc();
                Display.getDisplay(Zone.instance).setCurrent(Zone.titleScreen);
            }
        }
        else
        {
            // This block runs only with no window open, so moving and opening windows work only on
            // the bare map.
            if(keyCode == KEY_POUND) // return to menu
                Display.getDisplay(Zone.instance).setCurrent(Zone.titleScreen);
            
            // Open the backpack
            if(keyCode == rightSoftKey)
            {
                backpackOpen = true;
                scrollOffset = 0;
                cursorIndex = 0;
            }
            // Open information about the stats.
            if(keyCode == leftSoftKey)
                statsOpen = true;
            
            // Move up (map rows grow upwards)
            if(keyCode == getKeyCode(Canvas.UP) || keyCode == Canvas.KEY_NUM2)
            {
                // Moves keep the player one cell inside every edge: x in 1 to 38, y in 1 to 202.
                // This keeps the neighbours read by countAdjacentTraps on the map.
                if(playerY < MAP_HEIGHT - 2)
                    movePlayer(0, 1, (short) 62);
            }
            
            // Move down
            if(keyCode == getKeyCode(Canvas.DOWN) || keyCode == Canvas.KEY_NUM8)
            {
                if(playerY > 1)
                    movePlayer(0, -1, (short) 61);
            }
            
            // Move left
            if(keyCode == getKeyCode(Canvas.LEFT) || keyCode == Canvas.KEY_NUM4)
            {
                if(playerX > 1)
                    movePlayer(-1, 0, (short) 63);
            }
            
            // Move right
            if(keyCode == getKeyCode(Canvas.RIGHT) || keyCode == Canvas.KEY_NUM6)
            {
                if(playerX < MAP_WIDTH - 2)
                    movePlayer(1, 0, (short) 64);
            }
        }
        
        // We repaint the screen contents
        repaint();
        // serviceRepaints blocks until the paint has finished, so the screen is current before the
        // next key is handled.
        serviceRepaints();
    }
    
    // Move the player across the map, checking for events relative to his new position
    private void movePlayer(int x, int y, short spriteIndex)
    {
        // Any object blocks the move unless one of the cases below allows it. Debug mode ignores
        // objects entirely, so no pickups, fights or traps happen.
        boolean canMove = true;
        int objectLabel;
        
        // Check what is in the target cell.
        objectLabel = getObject(playerX + x, playerY + y);
        if(objectLabel != 0 && !debugMode)
        {
            canMove = false;
            // Converts the stored label to the id used by the checks below. A stored 173 becomes
            // 233, the small heal.
            objectLabel += 60;
            if(isCollectible (objectLabel) == true)
            {// если это вещь, которую можно подобрать.
                // добавить ее к рюкзаку и удалить с пола.
                addItem(objectLabel);
                // A picked-up item leaves its cell, and the player steps into it.
                setObject(playerX + x, playerY + y, (byte) 0);
                canMove = true;
            }
            if(isMonster(objectLabel) == true)
            {// если это монстр, тогда начнем бой.
                // The player stays put while fighting. The cell opens only once the monster dies.
                fightMonster(objectLabel, playerX + x, playerY + y);
                battleOpen = true;
            }
            if(isTrap(objectLabel) == true)
            {// ловушка: показать урон, звук и вибрация
                // The player does not step onto a trap and the trap stays, so bumping it again
                // hurts again. Traps are drawn only in debug mode.
                effectTile = objectLabel;
                if(objectLabel == 230)
                    floatingDamage = -10;
                else if(objectLabel == 231)
                    floatingDamage = -20;
                else if(objectLabel == 232)
                    floatingDamage = -30;
                health += floatingDamage;
                // Each repaint and serviceRepaints pair shows one frame before the busy-wait.
                // Without them the effect would never appear, because delay blocks the event
                // thread.
                repaint();
                serviceRepaints();
                Zone.soundPlayer.play(784, 300L);
                display.vibrate(700);
                delay(300);
                effectTile = 0;
                repaint();
                serviceRepaints();
                delay(400);
                floatingDamage = 0;
                repaint();
                serviceRepaints();

            }
            if(isStairs(objectLabel) == true)
            {
                // Rows below 23 are treated as building interiors. Stairs id 252 there returns the
                // player to the saved door cell. Row 23 itself does neither.
                if(playerY < 23 && objectLabel == 252)
                {// Если мы в здании, то выйти на улицу.
                    playerX = savedX;
                    playerY = savedY;
                    redrawMap();

                    // Update the screen.
                    repaint();
                    serviceRepaints();
                }
                else if(playerY > 23)
                {// Если мы на улице, запомним вход и войдем в здание.
                    // (byte) -64 is kept as 192 and reads back as 252, the stairs id that leads
                    // out. Both the door cell and the landing cell (1, 14) become exits.
                    setObject(playerX + x, playerY + y, (byte) -64);
                    setObject (1, 14, (byte) -64);

                    // The door cell itself is remembered, so leaving puts the player back on the
                    // door.
                    savedX = playerX + x;
                    savedY = playerY + y;
                    playerX = 1;
                    playerY = 14;
                    redrawMap();

                    // Update the screen.
                    repaint();
                    serviceRepaints();
                }
            }
            // Bumping a character opens a dialog. The player stays put.
            if(objectLabel == 66 || objectLabel == 67)
            {// (если мы прикоснулись к персонажу)
                talkTo(objectLabel);
            }
            // This is checked only inside the blocked-cell branch, so ground tile 58 wins only
            // when that cell also holds an object.
            if(getTile(playerX + x, playerY + y) == 58)
            {
                System.gc();
                gameWon = true;
                TitleScreen.gameLoaded = false;
                Zone.titleScreen.selected = 0;
            }
        }

        // Moving
        if(canMove)
        {
            // The map is redrawn for the new position before the slide so the animation shows the
            // new view.
            playerX += x;
            playerY += y;
            
            redrawMap();
            
            lastDx = x;
            lastDy = y;
            playerSprite = spriteIndex;
            
            if(lastDx != 0)
            {
                // The new view starts 16 pixels toward the old one and slides back in steps of 16,
                // 12, 8 and 4, then 0. Each step is painted at once, with no delay between frames.
                for(int i = 16; i > 0; i -= 4)
                {
                    slideX = i * x;
                    repaint();
                    serviceRepaints();
                }
                slideX = 0;
            }
            
            if(lastDy != 0)
            {
                for(int i = 16; i > 0; i -= 4)
                {
                    slideY = i * y;
                    repaint();
                    serviceRepaints();
                }
                slideY = 0;
            }
            // The trap sound plays whenever a trap is adjacent, even before the indicator is
            // repaired.
            if(countAdjacentTraps() > 0)
                Zone.soundPlayer.play(784, 300L);
            objectLabel = getTile(playerX, playerY);
            
            // Hot ground hurts unless the player has the boots
            if(objectLabel == 47 || objectLabel == 48 || objectLabel == 49 || objectLabel == 50)
            {
                // Hot ground tiles 47 to 50 cost 5 health per step unless boots (228) are in the
                // backpack.
                if(hasItem(228) == false)
                {
                    effectTile = -1;
                    floatingDamage = -5;
                    health += floatingDamage;
                    repaint();
                    serviceRepaints();
                    delay(600);
                    effectTile = 0;
                    floatingDamage = 0;
                    repaint();
                    serviceRepaints();
                }
            }
        }
        
        // This covers damage from traps and hot ground. Battle deaths are also set in
        // fightMonster.
        if(health <= 0)
        {
            gameOver = true;
            battleOpen = false;
            TitleScreen.gameLoaded = false;
            Zone.titleScreen.selected = 0;
            repaint();
            serviceRepaints();
        }
    }
    
    // Busy-waits for the given number of milliseconds
    public static void delay(int amount)
    {
        // Busy-waits on the calling thread. Called from key handling, it freezes input and
        // painting for the whole interval.
        long start = System.currentTimeMillis();
        while(System.currentTimeMillis() - start <= amount);
    }
    
    // Returns a random number between min and max
    public int randomInt(int min, int max)
    {
        // max must not be below min. For max == min - 1 the divisor is zero. For randomInt(0, 100)
        // the divisor is 2147483647 / 101 = 21262214.
        return min + Math.abs(random.nextInt()) / (Integer.MAX_VALUE / (max - min + 1));
    }
    
    // Checks the item for pickup possibility
    private boolean isCollectible(int x)
    {
        // Lists the ids, after the +60, that are picked up on contact.
        return (x == 236 || x == 235 || x == 239 || x == 241 || x == 247 || x == 234
            || x == 233 || x == 246 || x == 229 || x == 243 || x == 248 || x == 249
            || x == 251 || x == 237 || x == 244 || x == 245 || x == 242 || x == 238
            || x == 250 || x == 240 || x == 228 || x == 215 || x == 220);
    }
    
    // Checks whether the item is a weapon
    private boolean isWeapon(int x)
    {
        return (x == 247 || x == 246 || x == 250 || x == 243
            || x == 248 || x == 249
            || x == 251 || x == 244 || x == 245);
    }
    
    // Checks whether the object is a trap
    private boolean isTrap(int x)
    {
        return (x == 230 || x == 231 || x == 232);
    }
    
    // Check the cell whether it can be used to move from one level to another
    private boolean isStairs(int x)
    {
        return (x == 252 || x == 253);
    }
    
    // Check the monster
    private boolean isMonster(int x)
    {
        return (x == 68 || x == 71 || x == 72 || x == 73 || x == 74 || x == 69
            || x == 75 || x == 76 || x == 70 || x == 77 || x == 78);
    }
    
    public void showHelp()
    {
        textScroll = 0;
        
        messageText = "*УПРАВЛЕНИЕ*\n"
                + " Для перемещения персонажа используйте джойстик или клавиши 2,4,6,8. Выбор - джойстик или клавиша 5. Для использования предмета или оружия - клавиша 3. Выбросить предмет - клавиша 1. Выход в меню - клавиша #.\n"
                + "*ОРУЖИЕ*\n"
                + " Чтобы взять оружие выделите его в рюкзаке и нажмите клавишу 3.\n"
                + "*БОЙ*\n"
                + " Встаньте рядом с врагом и нажмите клавишу перемещения в его сторону. \n"
                + "*ЛОВУШКИ*\n"
                + " Ловушки не видны. Для их обнаружения есть прибор - индикатор, но вначале игры он не работает. Выполните соотв. задание.";
        helpOpen = true;
        repaint();
        serviceRepaints();
    }
    
    // Launch battle mode
    private void fightMonster(int objType, int x, int y)
    {
        // Remember which monster we are fighting
        if(x != targetX || y != targetY)
        {
            // Load statistics
            loadMonster(objType);
            // Raise the health
            monsterHealth = monsterMaxHealth;
            // Remember the coordinates
            targetX = x;
            // The monster's health is reloaded only when the target cell changes. Repeated bumps
            // into the same cell keep wearing down the same monster, one exchange of blows per key
            // press.
            targetY = y;
            monsterType = objType;
        }
        
        // Use the attack
        // Take a weapon
        loadItem(equippedWeapon);
        // We create damage for the player
        playerDamage = randomInt(itemMinPower * level, itemPower * level);
        // Check for a miss
        if(randomInt(0, 100) > levelTable[level][3])
            playerDamage = 0;
        
        // Use counterattack
        monsterDamage = randomInt(monsterMinDamage, monsterMaxDamage);
        // Check for a miss
        if(randomInt(0, 100) > levelTable[monsterLevel][3])
            monsterDamage = 0;
        // The armor absorbs part of the damage
        if(monsterDamage > 0)
        {
            // Armor soaks part of each hit and wears down by the same amount. With a 10-point hit
            // and armor 20, (2000 - 20) / 200 = 9, so armor drops by 1 to 19. The next line then
            // uses the new armor: (2000 - 19) / 200 = 9 damage. With armor 0 the full 10 gets
            // through and armor stays 0. Swapping the two lines changes both results.
            armor -= monsterDamage - ((monsterDamage * 200 - armor) / 200);
            monsterDamage = (monsterDamage * 200 - armor) / 200;
        }
        // monsterDamage is already 0 here on a miss. A roll of randomInt(0, 100) above the
        // accuracy percent misses, so 60% accuracy misses on 61 to 100.
        health -= monsterDamage;
        if(health <= 0)
        {
            gameOver = true;
            battleOpen = false;
            TitleScreen.gameLoaded = false;
            Zone.titleScreen.selected = 0;
        }
        // Both blows land in the same turn, so a player can die on the turn the monster dies.
        monsterHealth -= playerDamage;
        if(monsterHealth <= 0)
        {
            // Remove the monster
            setObject(targetX, targetY, (byte) 0);
            // A monster above the player's level pays more. A level-2 player killing a level-5
            // wolf gets 130 * (5 - 2 + 1) = 520.
            experienceReward = monsterExperience;
            
            if(level < monsterLevel)
                experienceReward *= (monsterLevel - level) + 1;
            
            experience += experienceReward;
            // Check your level
            if(experience > levelTable[level][0])
            {
                // This rises by at most one level per kill, and only once experience passes the
                // current level's threshold. A level-1 player at 650 who kills a zombie for 100
                // reaches 750 > 700 and becomes level 2.
                level++;
                levelUpPending = true;
                // The level-up restores health and armor to the new maximums from levelTable,
                // whose row 0 is never used since level starts at 1.
                health = levelTable[level][1];
                armor  = levelTable[level][2];
            }// конец experience > levelTable[...]
            // The map is redrawn because the dead monster's cell was just cleared.
            redrawMap();
        }// конец if monsterHealth <= 0
    }

    /**
     * Counts traps in the four neighbours and sets the per-side counters for the indicator. Up
     * means playerY + 1, since rows grow upwards. The player's bounds keep every neighbour on the
     * map.
     */
    private int countAdjacentTraps()
    {
        int    trapCount = 0, objType;

        // To begin, reset all trackers.
        leftTraps = 0;
        rightTraps = 0;
        downTraps = 0;
        upTraps = 0;

        // Находим ловушки в восточной клетке
        objType = getObject(playerX + 1, playerY) + 60;
        if(objType == 230 || objType == 231 || objType == 232)
        {
            trapCount++;
            rightTraps++;
        }
        objType = getObject(playerX - 1, playerY) + 60;
        if(objType == 230 || objType == 231 || objType == 232)
        {
            trapCount++;
            leftTraps++;
        }
        objType = getObject(playerX, playerY + 1) + 60;
        if(objType == 230 || objType == 231 || objType == 232)
        {
            trapCount++;
            upTraps++;
        }
        objType = getObject(playerX, playerY - 1) + 60;
        if(objType == 230 || objType == 231 || objType == 232)
        {
            trapCount++;
            downTraps++;
        }
        return trapCount;
    }

    // Draw the trap indicator; an arrow turns red when a trap is next to the player on that side
    private void drawTrapIndicator(Graphics g, int x, int y)
    {
        // Green for a clear side, red for a side with a trap.
        int  freeColor = 65280, trapColor = 16711680;

        // The counters are refreshed on every paint, so the arrows follow drops and kills.
        countAdjacentTraps();

        g.drawImage(indicatorImage, x - 4, y - 4, 0);

        // The arrows are drawn only once the battery quest, flag 3, is done.
        if(questFlags[3] == 2)
        { // Проверяем, починен ли индикатор ловушек.
            g.setColor(freeColor);
            if(leftTraps != 0) 
                g.setColor(trapColor);
            g.drawLine(x + 3, y + 2, x + 3, y + 8);
            g.drawLine(x + 2, y + 3, x + 2, y + 8 - 1);
            g.drawLine(x + 1, y + 4, x + 1, y + 8 - 2);
            g.drawLine(x + 0, y + 0 + 5, x + 0, y + 8 - 3);

            g.setColor(freeColor);
            if(rightTraps != 0) 
                g.setColor(trapColor);
            g.drawLine(x + 16 - 3, y + 2,     x + 16 - 3, y + 8);
            g.drawLine(x + 16 - 2, y + 3,     x + 16 - 2, y + 8 - 1);
            g.drawLine(x + 16 - 1, y + 4,     x + 16 - 1, y + 8 - 2);
            g.drawLine(x + 16 - 0, y + 0 + 5, x + 16 - 0, y + 8 - 3);

            g.setColor(freeColor);
            if(upTraps != 0) 
                g.setColor(trapColor);
            g.drawLine(x + 5, y + 3, x + 11, y + 3);
            g.drawLine(x + 6, y + 2, x + 10, y + 2);
            g.drawLine(x + 7, y + 1, x + 9,  y + 1);
            g.drawLine(x + 8, y + 0, x + 8,  y + 0);

            g.setColor(freeColor);
            if(downTraps != 0) 
                g.setColor(trapColor);
            g.drawLine(x + 5, y + 7,  x + 11, y + 7);
            g.drawLine(x + 6, y + 8,  x + 10, y + 8); 
            g.drawLine(x + 7, y + 9,  x + 9,  y + 9); 
            g.drawLine(x + 8, y + 10, x + 8,  y + 10); 
        } // Конец проверки индикатора ловушек
    }

    // Draw a map on the basis of the specified position of the player.
    // This will not actually be visible until the screen will be updated.
    private void redrawMap()
    {
        // Renders 13 by 13 tiles into the 208-pixel buffer around the player: ground first, then
        // objects on top. Buffer column 6 and row 6 are the player's cell, drawn to the screen at
        // (80, 96) because paint offsets the buffer by -16.
        long startMs = System.currentTimeMillis();
        Graphics g = mapBuffer.getGraphics();

        // Draw the ground
        for(int x = 0; x <= VIEW_TILES_WIDTH; x++)
        {// (рисуем только необходимое количество плиток)

            // Save some of the calculations here.
            worldX = playerX + x - (VIEW_TILES_WIDTH / 2);

            // World rows grow upwards, so worldY decreases as screen y increases. Screen row 0 is
            // playerY + 6.
            drawX = x * 16;
            for(int y = 0; y <= VIEW_TILES_HEIGHT; y++)
            {
                // Save the calculations here again
                worldY = playerY - y + (VIEW_TILES_HEIGHT / 2);

                drawY = y * 16;

                // drawing
                if (worldX < 0 || worldX > MAP_WIDTH - 1 || worldY < 0 || worldY > MAP_HEIGHT - 1)
                {// (мы вышли за рамки карты)

                    // Cells outside the map get a filler tile. The offsets 176 and 48 select sheet
                    // column 11, row 3, tile 60 in the same numbering.
                    g.setClip(drawX, drawY, 16, 16);

                    // рисуем вместо карты плитку заполнения
                    g.drawImage(tileSheet, drawX - 176, drawY - 48, 0);

                    continue;
                }


                // Tiles are 1-based on a sheet 16 tiles wide. Tile t sits at column (t - 1) % 16
                // and row (t - 1) / 16, so tile 61 is at pixel offset (192, 48).
                tileIndex = getTile(worldX, worldY) - 1;

                // Normalize the clipping rectangle
                g.setClip(drawX, drawY, 16, 16);

                // Draw the plate
                g.drawImage(tileSheet, drawX - (tileIndex % 16) * 16, drawY - (tileIndex / 16) * 16, 0);
                
            }
        }

        // Draw the objects
        for(int x = 0; x <= VIEW_TILES_WIDTH; x++)
        {
            // Save some of the calculations here.
            worldX = playerX + x - (VIEW_TILES_WIDTH / 2);

            drawX = x * 16;
            for(int y = 0; y <= VIEW_TILES_HEIGHT; y++)
            {
                // Save the calculations here again
                worldY = playerY - y + (VIEW_TILES_HEIGHT / 2);

                drawY = y * 16;

                // drawing
                if(worldX < 0 || worldX > MAP_WIDTH - 1 || worldY < 0 || worldY > MAP_HEIGHT - 1)
                    continue;

                tileIndex = getObject(worldX, worldY);
                if(tileIndex == 0) 
                    continue;
                // Objects are stored 60 below their tile id, matching getObject's callers.
                tileIndex = tileIndex + 60;

                // ловушки видны только в режиме отладки
                if((tileIndex == 230 || tileIndex == 231 || tileIndex == 232) && debugMode == false)
                    continue;

                // Normalize the clipping rectangle
                g.setClip(drawX, drawY, 16, 16);

                // Draw the plate
                g.drawImage(tileSheet, drawX - ((tileIndex - 1) % 16) * 16, drawY - ((tileIndex - 1) / 16) * 16, 0);

                // проверяем мультиплитки

                for(int m = 0; m < multiTileIds.length; m++)
                    if(tileIndex == multiTileIds[m])
                        for(int col = 0; col < multiTileWidths[m]; col++)
                            for(int row = 0; row < 2; row++)
                            {
                                // Multi-tile objects fill width tiles across and two rows down
                                // with consecutive ids. 121 draws 121 and 122, then 123 and 124
                                // below. Width-1 object 89 draws 89, then 90 below.
                                g.setClip(drawX + col * 16, drawY + row * 16, 16, 16);
                                g.drawImage(tileSheet, drawX + col * 16 - ((tileIndex + col + row * multiTileWidths[m] - 1) % 16) * 16, drawY + row * 16 - ((tileIndex + col + row * multiTileWidths[m] - 1) / 16) * 16, 0);
                            }
            }// конец for (int y...
        }// конец for (int x...

        // Render time is kept in lastRenderMs.
        lastRenderMs = System.currentTimeMillis() - startMs;
    }
    
    // Starts a new game: shows the intro, loads the map and resets the player
    public void startNewGame()
    {
        // The intro is painted before the map loads so it shows while land.bin is read.
        backpackOpen = false;
        itemDetailOpen = false;
        messageText = " Никто не знает как образовалось это страшное место - Зона. Был ли причиной взрыв, падение метеорита или извержение вулкана?  Туда сразу были посланы спасатели и войска - никто из них не вернулся. Потом начали плодиться слухи о живых мертвецах и животных - мутантах. А еще позже в Зону начали проникать смельчаки, которые приносили оттуда непонятные вещи и рассказывали невероятные истории... ";
        textScroll = 0;
        introOpen = true;
        repaint();
        serviceRepaints();
        // Загружаем карту
        loadLand();
        playerX = 12;
        // Start is (12, 6). Any saved building entrance, quest flags and equipped weapon are
        // cleared too.
        playerY = VIEW_TILES_HEIGHT - VIEW_TILES_HEIGHT / 2;
        // Clear the backpack
        for(int i = 0; i <  backpack.length; i++)
            backpack[i] = 0;
        // Add one piece of the healing
        backpack[0] = 233;
        // The starting heal is counted here, because addItem is bypassed.
        smallHealCount = 1;
        healCount = largeHealCount = smallArmorCount = armorCount = 0;
        // The sort also sets firstEmptySlot to 1 for later pickups.
        sortBackpack();
        //Removing the equipped weapon
        equippedWeapon = 0;
        // Reset your statistics
        level = 1;
        health = levelTable[level][1];
        armor  = levelTable[level][2];
        experience = 0;
        // Reset the saved building entrance
        savedX = 0;
        savedY = 0;
        // Forget the monster of the last fight, so the one in its cell starts with full health
        targetX = targetY = 0;
        // Reset the quest flags
        for(int i = 0; i <  questFlags.length; i++)
            questFlags[i] = 0;
        // Draw the map
        redrawMap();
        repaint();
        serviceRepaints();
    }

    /**
     * Stackable consumables (233, 234, 215, 235, 236) use one slot plus a counter and take a slot
     * only for the first unit. Every other item takes its own slot.
     */
    private void addItem(int objType)
    {
        if(objType == 233)
        {
            if(smallHealCount <= 0)
                backpack[firstEmptySlot] = objType;
            smallHealCount++;
        }// конец objType == 233
        else if(objType == 234)
        {
            if(healCount <= 0)
                backpack[firstEmptySlot] = objType;
            healCount++;
        } 
        else if(objType == 215)
        {
            if(largeHealCount <= 0)
                backpack[firstEmptySlot] = objType;
            largeHealCount++;
        }
        else if(objType == 235)
        {
            if(smallArmorCount <= 0)
                backpack[firstEmptySlot] = objType;
            smallArmorCount++;
        }
        else if(objType == 236)
        {
            if(armorCount <= 0)
                backpack[firstEmptySlot] = objType;
            armorCount++;
        }
        else
            backpack[firstEmptySlot] = objType;

        sortBackpack();
    }

    // Remove the item from our backpack and add it to the map.
    private void dropItem(int objType)
    {// remove the item from the backpack
        // Drops one unit of the item under the cursor. A stack frees its slot only when its last
        // unit goes. The caller checks that the cell under the player is empty, since the dropped
        // item is written into that cell's object byte.
        if(objType == 233)
        {
            if(smallHealCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            smallHealCount--;
        }// конец objType == 233
        else if(objType == 234)
        {
            if(healCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            healCount--;
        }
        else if(objType == 215)
        {
            if(largeHealCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            largeHealCount--;
        }
        else if(objType == 235)
        {
            if(smallArmorCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            smallArmorCount--;
        }
        else if(objType == 236)
        {
            if(armorCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            armorCount--;
        }
        else
            backpack[scrollOffset + cursorIndex] = 0;

        // A dropped weapon that was equipped is unequipped, so combat never uses a weapon no
        // longer carried.
        if(isWeapon(objType) && equippedWeapon == objType)
            equippedWeapon = 0;
        sortBackpack();
        // Add it to the map
        setObject(playerX, playerY, (byte) (objType - 60));
    }
    
    /**
     * Consumables are spent one unit at a time. Weapons are only equipped and stay in the
     * backpack.
     */
    private void useItem(int objType)
    {
        // Remove the item from the backpack and apply its effect
        if(objType == 233)
        {
            if(smallHealCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            smallHealCount--;
            health += 50;
        }// конец objType == 233
        else if(objType == 234)
        {
            if(healCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            healCount--;
            health += 120;
        } 
        else if(objType == 215)
        {
            if(largeHealCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            largeHealCount--;
            health += 300;
        }
        else if(objType == 235)
        {
            if(smallArmorCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            smallArmorCount--;
            armor += 20;
        }
        else if(objType == 236)
        {
            if(armorCount <= 1)
                backpack[scrollOffset + cursorIndex] = 0;
            armorCount--;
            armor += 80;
        }
        
        // Check the health and armor does not exceed the maximum
        if(health > levelTable[level][1])
            health = levelTable[level][1];
        if(armor > levelTable[level][2])
            armor = levelTable[level][2];
        
        // The caps apply after any item use. At level 1, 30 health plus a 50-point heal is cut
        // back to 50.
        if(isWeapon (objType))
            equippedWeapon = objType;
        // start the computer game
        if(objType == 220)
        {
            Zone.gameScreen.startGame();
            Display.getDisplay(Zone.instance).setCurrent(Zone.gameScreen);

            repaint();
            serviceRepaints();
        }
        
        sortBackpack();
    }

    // This function will sort the contents of our backpack according to the item type
    private void sortBackpack()
    {
        // Bubble sort that restarts from the front after every swap. Items are ordered by itemType
        // (1 consumables, 2 weapons, 3 other), then by id, with empty slots last. [244, 233, 0,
        // 237] becomes [233, 244, 237, 0], and firstEmptySlot becomes 3.
        int  slot, item, itemClass, nextItem, nextClass, temp;

        slot = 0;
        while(true)
        {
            item = backpack[slot];
            if(item == 0)
            { // If this position is zero, then it is free
                // 9999 ranks an empty slot after every real item type and id.
                item = 9999;
                itemClass = 9999;
            }
            else
            {// load the information and class
                // loadItem overwrites the shared item fields, so after a sort they hold the last
                // item compared. Callers reload before reading them.
                loadItem(item);
                itemClass = itemType;
            }// конец else (если это не 0)
            nextItem = backpack[slot + 1];
            if(nextItem == 0)
            { // if it is 0, then it is free
                nextItem = 9999;
                nextClass = 9999;
            }
            else
            {// load the information and class
                loadItem(nextItem);
                nextClass = itemType;
            }

            if(itemClass == nextClass && item > nextItem || itemClass > nextClass)
            {// (если вещи расположены не правильно - поменять местами и начать сначала)
                temp = backpack[slot];
                backpack[slot] = backpack[slot + 1];
                backpack[slot + 1] = temp;
                // Set to -1 so the slot++ below restarts the scan at slot 0.
                slot = -1;
            }// END OF SORT POSITION
            slot++; // increase the index and check to see if we have reached the end of the array
            if(slot + 1 >= backpack.length)
                break;
        }
        // addItem writes at firstEmptySlot, so it must be recomputed after every change to the
        // backpack.
        firstEmptySlot = 0;
        while(backpack[firstEmptySlot] != 0)
            firstEmptySlot++;
    }
    
    /**
     * land.bin holds two bytes per cell, ground then object, column by column: 40 * 204 * 2 =
     * 16320 bytes. Object bytes are stored 60 below their ids. Returns false only when the
     * resource is missing. A short file leaves the remaining cells as they were.
     */
    private boolean loadLand()
    {
        int x = 0, y = 0;
        byte tileLabel, objLabel;

        // Open the level file
        InputStream inputStream = getClass().getResourceAsStream ("/zone/res/land.bin");
        if(inputStream == null)
        { // (Если не получится, то просто выйти отсюда.)
            return (false);
        }
        DataInputStream dataInputStream = new DataInputStream(inputStream);

        // Read the ground and object of each cell
        try
        { // Run a cycle for each cell
            for(x = 0; x < MAP_WIDTH; x++)
            {
                for(y = 0; y < MAP_HEIGHT; y++)
                {
                    tileLabel = dataInputStream.readByte();
                    objLabel = dataInputStream.readByte();
                    // The bytes are stored unchanged. setCell masks them to 0 to 255.
                    setCell(x, y, tileLabel, objLabel);
                }// конец for (int y...
            }// конец for (int x...
            inputStream.close();
        }// конец try
        catch(Exception e)
        {}
        // redraw our map
        redrawMap();

        return (true);
    }
    
    // Simple text wrapping algorithm
    private void drawWrappedText(Graphics g, int x, int y, int width, int height, int startLine)
    {
        // Draws messageText inside the box, skipping the first startLine wrapped lines, and
        // updates maxTextScroll. messageText must not be null. An empty string draws nothing and
        // leaves maxTextScroll unchanged.
        int startIndex = 0, endIndex = 0; 
        int linesPerScreen, space, nline;
        boolean canDraw = true;
        int hardEndIndex = 0;
        Font f;

        // if we have no text - do not proceed
        if(messageText.equals(""))
            return;

        // we should not be in the minus area
        if(startLine < 0)
            startLine = 0;
        // remember where to paint
        int lineY = y;

        f = g.getFont();

        // reset the former values
        hardEndIndex = 0;

        int  totalLines = 0;
        int  virtualScroll = startLine;

        // The clip is narrowed to the box so long lines are cut at its edge. restoreClip runs
        // after the catch, so the clip is restored even when measuring throws.
        saveClip(g);
        g.setClip(x, y, width, height);
        try
        {
            while(canDraw)
            {
                // set the beginning and end of the current line
                startIndex = hardEndIndex;
                // find end of current line
                space    = -1;
                nline    = -1;
                // The line grows one character at a time until its pixel width reaches the box
                // width or the text ends. endIndex carries on from where the previous line
                // stopped.
                while(true)
                {
                    // если текущая строка заполнена — выйти из цикла
                    if(f.stringWidth(messageText.substring(startIndex, endIndex)) >= width || canDraw == false)
                        break;
                    // if we have not reached the end of the text - continue
                    if(endIndex < messageText.length())
                    {
                        // if this character is a space - remember it
                        if(' ' == messageText.charAt(endIndex))
                            space  = endIndex;
                        // if this is a new line character - remember it
                        if('\n' == messageText.charAt (endIndex) && nline < 0)
                            nline  = endIndex;
                        // next character
                        endIndex++;
                        continue;
                    }// конец if еще не конец

                    // A newline in the rest ends this line there, and the text after it goes on
                    // to the next line.
                    if(nline > 0)
                        break;
                    // At the end of the text the rest is drawn as one last line and the outer loop
                    // stops.
                    canDraw    = false;
                    space = -1;
                    nline = -1;
                }// конец while

                // if there is more text - step back by one char
                if(canDraw)
                    endIndex--;

                // if there is at least one space - wrap there
                if(space > 0)
                    endIndex = space + 1;

                // A newline inside the line takes priority over the last space. The line ends
                // before the newline, and the next line starts after it.
                if(nline > 0)
                    endIndex = nline;

                // draw the current line only if we scrolled down far enough for it to be visible
                if(virtualScroll <= totalLines)
                {
                    // Lines before startLine are still counted in totalLines but not drawn, so
                    // scrolling keeps the same wrap points.
                    g.drawString(messageText.substring(startIndex, endIndex), x, lineY, 0);
                    lineY += f.getHeight();
                }// конец if (virtualScroll ...)

                if(nline > 0)
                    endIndex++;
                // save the location in the text where we left off
                hardEndIndex = endIndex;

                // add to the number of lines
                totalLines++;

                // check to see if we have not gone beyond the bounds of this box
                if(lineY > (y + height))
                    canDraw = false;
            }
        }// конец try
        catch (Exception e)
        {}

        // Scroll range is the counted lines minus the lines that fit. A 130-pixel box with a
        // 13-pixel font fits 10 lines, so 14 counted lines allow a scroll of 4. Shorter text gives
        // a negative value.
        maxTextScroll = totalLines - height / f.getHeight();

        restoreClip(g);
    }
    
    // Save the current field of drawing
    private void saveClip(Graphics g)
    {
        savedClipX      = g.getClipX();
        savedClipY      = g.getClipY();
        savedClipWidth  = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    // Restore the last saved drawing area
    private void restoreClip(Graphics g)
    {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    
    /**
     * Draws one 1-based tile at (x, y), then resets the clip to the whole screen for the next
     * drawing.
     */
    private void drawTile(int tile, Graphics g, int x, int y)
    {
        g.setClip(x, y, 16, 16);
        g.drawImage(tileSheet, x - ((tile - 1) % 16) * 16, y - ((tile - 1) / 16) * 16, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Adds the quest reward and appends it to the dialog text. Like a kill, it raises at most one
     * level and refills health and armor.
     */
    private void giveReward()
    {
        experience += experienceReward;
        if(experienceReward >= 0)
        {
            messageText += "\nЗадание выполнено!\nОпыт:+" + experienceReward;
        }
        if(experience > levelTable[level][0])
        {
            level++;
            // Notify the player and increase the stats.
            messageText += " \nНОВЫЙ УРОВЕНЬ!";
            health = levelTable[level][1];
            armor  = levelTable[level][2];
        }
    }
    
    /**
     * Returns the hint for the first quest in progress (flag 1), checked in flag order.
     */
    private String getQuestHint()
    {
        if(questFlags[1] == 1)
            return "Найди Медную Записку.";
        else if(questFlags[2] == 1)
            return "Найди Чертово Желе.";
        else if(questFlags[3] == 1)
            return "Найди Вечную Батарейку.";
        else if(questFlags[4] == 1)
            return "Найди что - нибудь из вещей брата Сталкера";
        else if(questFlags[5] == 1)
            return "Найди Зеленый Луч.";
        else if(questFlags[6] == 1)
            return "Найди Черную Дыру.";
        else if(questFlags[7] == 1)
            return "Найди Серебряную Трубу";
        else
            return "Нет заданий.";
    }
    
    /**
     * Quests alternate between the two characters: 66 takes flags 0, 2, 4 and 6, and 67 takes 1,
     * 3, 5 and 7. Each new quest is offered only after the previous flag reaches 2. Handing in a
     * finished quest is checked first, and one talk does one thing.
     */
    private void talkTo(int npc)
    {
        // Reset so giveReward reports only this talk's reward.
        experienceReward = 0;
        dialogOpen = true;
        textScroll = 0;
        // The stalker heals the player
        if(npc == 66)
            health = levelTable[level][1];
        // Character 66 refills health on every talk, whatever the dialog.
        if(npc == 66)
        {
            if(questFlags[2] == 1 && hasItem(238))
            {
                questFlags[2] = 2;
                messageText = "Спасибо за Чертово желе. " 
                        + "Вот тебе пистолет, как обещал.";
                // передаем игроку его обещанную награду.
                removeItem(238);
                addItem(248);
                experienceReward = 500;
                giveReward();
            }
            else if(questFlags[4] == 1 && hasItem(229))
            {
                questFlags[4] = 2;
                messageText = "Спасибо! " 
                        + "Это Медальон моего брата. За него я дам тебе дробовик.";
                // передаем игроку его обещанную награду.
                removeItem(229);
                addItem(250);
                experienceReward = 2000;
                giveReward();
            }
            else if(questFlags[6] == 1 && hasItem(241))
            {
                questFlags[6] = 2;
                messageText = "Спасибо за Черную Дыру. " 
                        + "Вот тебе сапоги.";
                // передаем игроку его обещанную награду.
                removeItem(241);
                addItem(228);
                experienceReward = 5000;
                giveReward();
            }
            else
            {// no quest item brought - give the next quest
                if(questFlags[0] == 0)
                {
                    messageText = "Привет! " 
                        + "Я - бывший сталкер. Раньше я "
                        + "водил в Зону людей и приносил оттуда разные штуковины. "
                        + "Но теперь мое здоровье уже не то... Зато могу вылечить "
                        + "тебя. Ты слышал, что где-то в Зоне есть Огненный Шар, "
                        + "который исполнит любое твое желание? "
                        + "Я искал его всю жизнь, но не нашел. "
                        + "Может быть тебе повезет больше.";
                    questFlags[0] = 1;
                }// конец if (questFlags[...
                else if(questFlags[2] == 0 && questFlags[1] == 2)
                {
                    messageText = "Эй, я слышал ты ходишь в Зону. "
                            + "Не беспокойся, я тебя полиции не выдам. "
                            + "Мне очень нужно Чертово желе. "
                            + "Если ты принесешь его мне, я дам тебе пистолет.";
                    questFlags[2] = 1;
                }
                else if(questFlags[4] == 0 && questFlags[3] == 2)
                {
                    messageText = "Мой брат погиб в Зоне. Может ты найдешь "
                                + "что - нибудь из его вещей. Я отблагодарю тебя";
                    questFlags[4] = 1;
                }// конец if questFlags[4] == 0
                else if(questFlags[6] == 0 && questFlags[5] == 2)
                {
                    messageText = "Тихо! "
                                + "Мне нужна Черная Дыра из Зоны. "
                                + "Я дам тебе за нее сапоги. "
                                + "Там дальше земля очень горячая - без них не пройти.";
                    questFlags[6] = 1;
                }// конец if questFlags[6] == 0
                else if(questFlags[6] == 2)
                {
                    messageText = "У меня больше ничего нет для тебя.";
                }
                else
                {
                    messageText = "Зайди позже.";
                }
            }// конец else
        }// конец if (npc == 66)
        else if(npc == 67)
        {
            if(questFlags[1] == 1 && hasItem(237))
            {
                questFlags[1] = 2;
                messageText = "Спасибо за Медную записку! Держи дротики.";
                removeItem(237);
                addItem(247);
                experienceReward = 250;
                giveReward();
            }
            else if(questFlags[3] == 1 && hasItem(239))
            {
                questFlags[3] = 2;
                // Setting flag 3 to 2 is what turns on the trap indicator in drawTrapIndicator.
                messageText = "Ты принес Батарейки! Сейчас я починю твой индикатор.";
                removeItem(239);
                experienceReward = 1000;
                giveReward();
            }
            else if(questFlags[5] == 1 && hasItem(240) && hasItem(248))
            {
                // The pistol (248) must be carried with the Green Ray. Both are traded for pistol
                // 249.
                questFlags[5] = 2;
                messageText = "Ты нашел Зеленый Луч! Сечас я приделаю его к твоему пистолету.";
                removeItem(240);
                removeItem(248);
                // The old pistol is gone, so it can no longer be the one in the slot
                if(equippedWeapon == 248)
                    equippedWeapon = 0;
                addItem(249);
                experienceReward = 3500;
                giveReward();
            }
            else if(questFlags[7] == 1 && hasItem(242))
            {
                questFlags[7] = 2;
                messageText = "Ты нашел Трубу! Ну - ка давай посмотрим... Да это же генератор плазмы.  "
                        + "Ты можешь использовать его как оружие. Сейчас я покажу как им пользоваться.";
                removeItem(242);
                addItem(251);
                experienceReward = 7000;
                giveReward();
            }
            else if(questFlags[1] == 0 && questFlags[0] == 1)
            {
                messageText = "Добрый день! "
                        + "Я - лаборант из НИИ. Это что, "
                        + "все твое оружие? Маловато... "
                        + "У меня есть дротики. Могу обменять их на Медную Записку. "
                        + "Она лежит сразу за забором - я из окна института видел.";
                questFlags[1] = 1;
            }// конец if (questFlags[1] == 0 ...
            else if(questFlags[3] == 0 && questFlags[2] == 2)
            {
                messageText = "Я вижу, твой индикатор ловушек не работает. "
                        + "Я знаю в чем дело. "
                        + "Найди в Зоне Вечные Батарейки и принеси "
                        + "мне - я починю твой прибор.";
                questFlags[3] = 1;
            }// конец if (questFlags[3] == 0 ...
            else if(questFlags[5] == 0 && questFlags[4] == 2)
            {
                messageText = "Ты слышал о Зеленом Луче. Если прикрепить его к пистолету, "
                        + "то убойная сила повысится вдвое. Если ты найдешь его, "
                        + "я могу усовершенствовать твой пистолет.";
                questFlags[5] = 1;
            }// конец if (questFlags[5] == 0...
            else if(questFlags[7] == 0 && questFlags[6] == 2)
            {
                messageText = "Мне один сталкер говорил, что видел в пустыне какую-то Серебряную Трубу, но не смог к ней подобраться. "
                        + "Если ты найдешь такую - принеси ее мне: такого артефакта я еще не исследовал.";
                questFlags[7] = 1;
            }// конец if questFlags[7] == 0
            else if(questFlags[7] == 2)
            {
                // (все задания выполнены.)
                messageText = "Мне больше нечего тебе предложить.";
            }// конец if questFlags[7] == 2
            else
            {// попросту скажем, чтобы игрок возвращался позже.
                messageText = "Зайди попозже.";
            }
        }// конец else if (npc == 67)
    }
    
    /**
     * Checks every slot, including empty ones, so the id must not be 0.
     */
    private boolean hasItem(int id)
    {
        boolean found = false;

        for(int i = 0; i < backpack.length; i++)
            if(backpack[i] == id)
                found = true;

        return found;
    }
    
    // Remove the item (for example - when handing over the quest)
    private void removeItem(int id)
    {
        // Clears every slot holding this id but leaves the counters untouched. Callers pass only
        // quest items and the pistol, none of which have counters.
        for(int i = 0; i < backpack.length; i++)
            if(backpack[i] == id)
                backpack[i] = 0;
        sortBackpack();
    }
    
    /**
     * Loads stats for monster id mType. Paired ids share one set of stats. Unknown ids get zeros,
     * and level 0 means accuracy 0 from levelTable.
     */
    private void loadMonster(int mType)
    {
        switch(mType)
        {
            case 68:
                monsterName = "Крыса";
                monsterLevel = 1;
                monsterMaxHealth = 10;
                monsterMinDamage = 1;
                monsterMaxDamage = 3;
                monsterExperience = 20;
                break;
            case 69:
                monsterName = "Волк";
                monsterLevel = 5;
                monsterMaxHealth = 120;
                monsterMinDamage = 7;
                monsterMaxDamage = 25;
                monsterExperience = 130; 
                break;
            case 70:
                monsterName = "Скорпион";
                monsterLevel = 7;
                monsterMaxHealth = 240;
                monsterMinDamage = 12;
                monsterMaxDamage = 40;
                monsterExperience = 250;
                break;
            case 71:
                monsterName = "Зомби";
                monsterLevel = 2;
                monsterMaxHealth = 20;
                monsterMinDamage = 2;
                monsterMaxDamage = 5;
                monsterExperience = 50;
                break;
            case 72:
            case 73:
                monsterName = "Рабочий";
                monsterLevel = 3;
                monsterMaxHealth = 40;
                monsterMinDamage = 3;
                monsterMaxDamage = 10;
                monsterExperience = 80;
                break;
            case 74:
                monsterName = "Солдат";
                monsterLevel = 4;
                monsterMaxHealth = 80;
                monsterMinDamage = 5;
                monsterMaxDamage = 15;
                monsterExperience = 100;
                break;
            case 75:
            case 76:
                monsterName = "Скелет";
                monsterLevel = 6;
                monsterMaxHealth = 170;
                monsterMinDamage = 10;
                monsterMaxDamage = 30;
                monsterExperience = 180;
                break;
            case 77:
            case 78:
                monsterName = "Дроид";
                monsterLevel = 8;
                monsterMaxHealth = 400;
                monsterMinDamage = 15;
                monsterMaxDamage = 50;
                monsterExperience = 400;
                break;
            default:
                monsterName = "";
                monsterLevel = 0;
                monsterMaxHealth = 0;
                monsterMinDamage = 0;
                monsterMaxDamage = 0;
                monsterExperience = 0;
                break;
        }// конец switch
    } // конец loadMonster ()
    
    /**
     * Loads name, type, power and description for item id objType into the shared fields. Type 1
     * is consumable with a counter, type 2 is a weapon, type 3 is other.
     */
    private void loadItem(int objType)
    {
        itemDescription = " ";
        switch(objType)
        {
            case (215):
                itemName        = "Лечение";
                itemType        = 1;
                itemPower       = 300;
                itemDescription = "Повышает здоровье на 300 пунктов.";
                break;
            case (220):
                itemName        = "Игра";
                itemType        = 3;
                itemDescription = "Ручной игровой компьютер \"SuperGamer\". Чтобы сыграть нажми (3).";
                break;
            case (228):
                itemName        = "Сапоги";
                itemType        = 3;
                itemDescription = "Сапоги с металлическими подошвами.";
                break;
            case (229):
                itemName        = "Медальон";
                itemType        = 3;
                itemDescription = "Солдатский медальон с личным номером.";
                break;
            case (233):
                itemName        = "Лечение(м)";
                itemType        = 1;
                itemPower       = 50;
                itemDescription = "Повышает здоровье на 50 пунктов.";
                break;
            case (234):
                itemName        = "Лечение";
                itemType        = 1;
                itemPower       = 120;
                itemDescription = "Повышает здоровье на 120 пунктов.";
                break;
            case (235):
                itemName        = "Защита(м)";
                itemType        = 1;
                itemPower       = 20;
                itemDescription = "Повышает защиту на 20 пунктов.";
                break;
            case (236):
                itemName        = "Защита";
                itemType        = 1;
                itemPower       = 80;
                itemDescription = "Повышает защиту на 80 пунктов.";
                break;
            case (237):
                itemName        = "Записка";
                itemType        = 3;
                itemDescription = "Медный лист с какими - то письменами. Интересно, он сможет это прочесть?";
                break;
            case (238):
                itemName        = "Чертово желе";
                itemType        = 3;
                itemDescription = "Зеленое вонючее желе. В темноте светится.";
                break;
            case (239):
                itemName        = "Батарейка";
                itemType        = 3;
                itemDescription = "Таких пирамидок найдено очень много. Вырабатывает электроэнергию годами. " 
                        + "За это ее зовут - Вечная Батарейка.";
                break;
            case (240):
                itemName        = "Зеленый луч";
                itemType        = 3;
                itemDescription = "Похож на лазерный прицел, только зеленый, и работает без батареек";
                break;
            case (241):
                itemName        = "Черная дыра";
                itemType        = 3;
                itemDescription = "Непонятно, для чего может понадобиться эта штука?";
                break;
            case (242):
                itemName        = "Труба";
                itemType        = 3;
                itemDescription = "Короткая легкая труба серебряного цвета.";
                break;
// Weapon
            case (243):
                itemName        = "Нож";
                itemType        = 2;
                itemMinPower    = 1;
                itemPower       = 2;
                itemDescription = "Обычный кухонный нож.";
                break;
            case (244):
                itemName        = "Тесак";
                itemType        = 2;
                itemMinPower    = 2;
                itemPower       = 5;
                itemDescription = "Неплохое оружие против крыс";
                break;
            case (245):
                itemName        = "Топор";
                itemType        = 2;
                itemMinPower    = 3;
                itemPower       = 6;
                itemDescription = "Топорик для рубки мяса.";
                break;
            case (246):
                itemName        = "Кувалда";
                itemType        = 2;
                itemMinPower    = 4;
                itemPower       = 9;
                itemDescription = "Главное дотащить ее до врага.";
                break;
            case (247):
                itemName        = "Дротики";
                itemType        = 2;
                itemMinPower    = 1;
                itemPower       = 3;
                itemDescription = "Ими можно бросать во врагов.";
                break;
            case (248):
                itemName        = "Пистолет";
                itemType        = 2;
                itemMinPower    = 2;
                itemPower       = 4;
                itemDescription = "Старый и ржавый. Но еще стреляет.";
                break;
            case (249):
                itemName        = "Пистолет с ЛП";
                itemType        = 2;
                itemMinPower    = 4;
                itemPower       = 8;
                itemDescription = "Лазерный прицел повышает меткость.";
                break;
            case (250):
                itemName        = "Дробовик";
                itemType        = 2;
                itemMinPower    = 3;
                itemPower       = 7;
                itemDescription = "Почти новый.";
                break;
            case (251):
                itemName        = "Плазма";
                itemType        = 2;
                itemMinPower    = 5;
                itemPower       = 10;
                itemDescription = "Самое мощное оружие в игре.";
                break;
            // Id 0, no weapon, gets damage 0 to 1, scaled by level in combat. Its empty
            // description makes drawWrappedText draw nothing.
            default:
                itemName  = "";
                itemType  = 0;

                itemMinPower = 0;
                itemPower = 1;

                itemDescription = "";
                break;
        }// конец switch (объект)
    }
    
    /**
     * Ground tiles are not part of the save, so land.bin is loaded first when no game is running.
     * A running game already has its ground layer.
     */
    public boolean loadGame()
    {
        if(!TitleScreen.gameLoaded)
            loadLand();
        try
        {
            if(!readSave())
                return false;
        } 
        catch(IOException e)
        {}
        // Forget the monster of the last fight, so the one in its cell starts with full health
        targetX = targetY = 0;
        redrawMap();
        repaint();
        serviceRepaints();
        return true;
    }
    
    /**
     * Reads the record written by saveGame, field by field in the same order. Returns false when
     * the store has no record or can't be read.
     */
    private boolean readSave() throws IOException
    {
        System.gc();
        byte[] savedData = null;
        try
        {
            // Open the recording
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            // If the game does not exist
            if(recordStore.getNumRecords() == 0)
            {
                return false;
            }// конец if, если запись не существует
            else
                savedData = recordStore.getRecord(1);
        } //end of the block try
        catch(RecordStoreException ignored)
        {
            // A store that can't be read holds no game to load
            return false;
        }
        finally
        {
            // The record is copied into savedData, so the store is closed before it is read
            try {recordStore.closeRecordStore();}catch(Exception ignored){}
        }
        // The byte stream below must match saveGame exactly. One field added on only one side
        // shifts every later value.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(savedData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        
        // Restore player position
        playerX = dataInputStream.readInt();
        playerY = dataInputStream.readInt();
        // Restore the object map
        for(int x = 0; x < MAP_WIDTH; x++)
            for(int y = 0; y < MAP_HEIGHT / 4; y++)
                objectTiles[x][y] = dataInputStream.readInt();
        // Restore the contents of the backpack
        for(int i = 0; i < backpack.length; i++)
            backpack[i] = dataInputStream.readInt();
        // Restore the quests
        for(int i = 0; i < questFlags.length; i++)
            questFlags[i] = dataInputStream.readInt();
        // Restore player stats
        level           = dataInputStream.readInt();
        experience      = dataInputStream.readInt();
        health          = dataInputStream.readInt();
        armor           = dataInputStream.readInt();
        floatingDamage  = dataInputStream.readInt();

        smallHealCount  = dataInputStream.readInt();
        healCount       = dataInputStream.readInt();
        largeHealCount  = dataInputStream.readInt();
        smallArmorCount = dataInputStream.readInt();
        armorCount      = dataInputStream.readInt();

        // firstEmptySlot is restored as saved instead of recomputed, so it must agree with the
        // backpack contents read above.
        firstEmptySlot = dataInputStream.readInt();
        equippedWeapon = dataInputStream.readInt();

        savedX = dataInputStream.readInt();
        savedY = dataInputStream.readInt();

        savedData = null;
        byteArrayInputStream.close();
        System.gc();
        
        return true;
    }
    
    /**
     * Replaces the single save record. The layout is playerX, playerY, 40 * 51 object ints, 25
     * backpack slots, 10 quest flags, five stats, five item counters, firstEmptySlot,
     * equippedWeapon, savedX and savedY. That is 2091 ints, or 8364 bytes. readSave must read the
     * same fields in the same order.
     */
    public void saveGame() throws IOException
    {
        try
        {
            // Access the recordset
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            
            int numRecords = recordStore.getNumRecords(); // временная переменная
            // The store is closed before it is deleted, because MIDP refuses to delete an open
            // record store.
            recordStore.closeRecordStore();
            if(numRecords != 0)
            {// (удаляем старое сохранение, если оно есть.)
                // Deleting and recreating the store makes the next added record get id 1, which
                // readSave relies on.
                RecordStore.deleteRecordStore(RECORD_STORE_NAME);
            }// конец if numRecords != 0
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            recordStore.getNumRecords();
        }// конец try
        catch(Exception e)
        {
            // The old save can't be replaced, so the caller must not take the game as saved
            throw new IOException(e.toString());
        }
        
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        
        // Only the object layer is saved. Ground tiles never change in play and come back from
        // land.bin.
        dataOutputStream.writeInt(playerX);
        dataOutputStream.writeInt(playerY);
        
        // store the object map
        for(int x = 0; x < MAP_WIDTH; x++)
            for(int y = 0; y < MAP_HEIGHT / 4; y++)
                dataOutputStream.writeInt(objectTiles[x][y]);
        
        // Store the contents of the backpack
        for(int i = 0; i < backpack.length; i++)
            dataOutputStream.writeInt(backpack[i]);
        
        // Save the quests
        for(int i = 0; i < questFlags.length; i++)
            dataOutputStream.writeInt(questFlags[i]);
        
        // will save player statistics
        dataOutputStream.writeInt(level);
        dataOutputStream.writeInt(experience);
        dataOutputStream.writeInt(health);
        dataOutputStream.writeInt(armor);
        dataOutputStream.writeInt(floatingDamage);
        
        dataOutputStream.writeInt(smallHealCount);
        dataOutputStream.writeInt(healCount);
        dataOutputStream.writeInt(largeHealCount);
        dataOutputStream.writeInt(smallArmorCount);
        dataOutputStream.writeInt(armorCount);
        
        dataOutputStream.writeInt(firstEmptySlot);
        dataOutputStream.writeInt(equippedWeapon);
        
        // Remember where we came from
        dataOutputStream.writeInt(savedX);
        dataOutputStream.writeInt(savedY);
        
        dataOutputStream.flush();

        byte[] savedData = byteArrayOutputStream.toByteArray();
        
        try
        {
            recordStore.addRecord(savedData, 0, savedData.length);
        }// конец try
        catch (RecordStoreException e)
        {
            // Nothing was written, so the caller must not take the game as saved
            throw new IOException(e.toString());
        }
        finally
        {
            try {recordStore.closeRecordStore();}catch(RecordStoreException ignored){}
        }

        savedData = null;
        byteArrayOutputStream.close();
        
        System.gc();
    }
}
