/*
 * Runs the game as a full-screen MIDP canvas driven by its own thread. startGame seeds the shared
 * Random and starts run, which loops until lastMenuIndex goes negative and then frees the key
 * buffers and destroys the MIDlet. Each iteration first forces a synchronous repaint. That paint
 * snapshots and ages the per-key counters, measures the frame time into activeCount and draws the
 * current state with its overlays. The loop then handles the debug menu and state changes and
 * steps the state through runState. runState's phase numbers are 3 when leaving a state, 0 on
 * entering it, 1 to update it, 2 to draw it, 5 on pause and 4 on resume. Pausing sets flagG2,
 * which parks run in wait() until handleResume calls notifyAll.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static and shared between the loop thread and the platform's hide/show
 * callbacks, so the canvas behaves as a single instance.
 */
public final class Game
    extends Canvas
    implements Runnable

{
    // public
    public static Graphics graphics = null;                    // 主画布图形上下文
    public static Graphics backBuffer = null;                  // paint() 传入的图形上下文
    public static final byte[] tileData;
    public static int           frameCount;                     // 切换前的状态
    public static int           gameState;                      // 当前游戏状态
    public static int           lastScreenId;                   // 待切换的状态（-1=无）
    /**
     * Reset to -1 whenever the canvas is hidden, shown or resumed.
     */
    public static int           cursor;
    public static boolean       bigFont2;
    public static boolean       cheatsEnabled;
    public static boolean       pendingFlag;
    public static boolean       holdFlag;
    public static ScriptRunner  player2;
    public static int           cameraX5;
    public static int           distance;
    public static int           bonusTimer;
    public static int           giftCounter;
    public static int[]         itemCounts;
    public static int           menuLength;                     // 调试显示 "CAM::" 的值
    public static boolean[]     enabledItems;                   // 调试选项开关
    public static Layer[]       sprites;
    public static boolean       needsRepaint;                   // 需要清屏重绘
    /**
     * Countdown value kept by updatePageTimer, always clamped to 0..pageSize after each call.
     */
    public static int           pageIndex;
    public static int           pageSize;

    // package
    static int                  screenWidth = 320;              // 屏幕宽
    static int                  screenHeight = 240;             // 屏幕高
    static boolean              ready;
    static int                  levelIndex;
    static final byte[]         animationTable;
    static int                  cameraX;
    static int                  cameraY;
    static String               playerLabel;                    // 当前横幅文本
    static boolean              flagG2;                         // 暂停标志
    static int                  lastMenuIndex;                  // 主循环状态（<0 = 未启动或已结束）
    static boolean              drawPending;                    // 恢复后的首次绘制请求
    static int                  activeCount;                    // 本帧耗时 (ms)，最大 1000
    static int                  animTick;                       // 绘制帧计数器
    static int                  auxX;
    static int                  auxY;

    // private
    private static Game         instance;                       // 单例实例
    private static boolean      loaded;                         // 有待切换的状态
    private static boolean      dirty2;                         // 状态刚切换
    private static int          animFrame;                      // 当前状态的逻辑帧数
    private static int          elapsedTicks;                   // 当前状态累计耗时 (ms)
    private static int          menuScroll;                     // >=0 时递减，减到负数时请求重绘
    /**
     * -1 draws no left soft key, -2 draws frame 2 of sprites[7], and any other value is a string
     * id passed to getString2.
     */
    private static int          selectedSlot;
    /**
     * -1 hides both the bottom-right layer and the right soft key; -3 selects soft-key frame 4,
     * anything else frame 5.
     */
    private static int          nextPhase;
    private static Image[][][]  imageBank;
    private static int[][][]    imageInfo;
    private static int[]        stateValues;
    private static int          lastFrameIndex;
    private static byte[]       recordData;
    private static byte[][]     recordTables;
    private static boolean[]    loadedFlags;
    private static SoundPlayer  soundPlayer;
    private static Entity[]     entityList;
    private static long         startTime;
    private static long         endTime;
    private static int          viewX;
    private static int          viewY;
    private static int          viewZoom;
    private static int          spawnX;
    private static int          spawnY;
    private static int          exitX;
    private static int          exitY;
    /**
     * Polled twice per loop iteration, once before the debug-menu handling and once just before
     * the state update.
     */
    private static KeyInput     chanceRoller;
    private static int[]        flagBits;                       // 打开调试菜单的按键序列
    private static int          buttonState;                    // 按键序列的当前位置
    private static boolean      blinkAlert;                     // 是否有调试选项被打开
    private static boolean      buttonReleased;                 // 调试菜单是否显示
    private static int          buttonCount;                    // 调试菜单选中项
    private static String[]     optionNames;                    // 调试选项名称数组
    private static boolean      creditsShown;
    private static int[]        lookupTable;
    private static boolean      inMenu;
    private static boolean      isFading;
    private static int          introStep;                      // FPS 统计的帧数
    private static int          outroStep;                      // 当前 FPS 显示值
    private static long         lastTickTime2;                  // FPS 周期起始时间戳（毫秒）
    private static int          logoX;
    private static int          logoY;
    private static int          loopCount;                      // 主循环计数器
    private static int          logoIndex;
    private static int          commandDeadline;
    private static int[]        glyphWidths2;                   // 横幅参数
    /**
     * Start value that updatePageTimer restores after the timer has ended.
     */
    private static int          pageCount;
    private static Image        iconImage;
    private static int          delayedActions;
    private static Graphics     bufferGraphics = null;
    private static long         pollNanos;
    private static long         drawNanos;                      // 上次 paint 的时间
    private static Display      display;                        // 显示设备
    private static boolean      initialized;                    // 绘制中标志
    private static MIDlet       midlet;                         // MIDlet引用
    private static int          fpsTarget = 62;                 // 目标帧间隔 (ms)
    private long                byteCounter;                    // 游戏循环系统时间
    private static int          lastMenuKey = -1;               // 固定休眠时间（<0 = 按目标帧间隔）
    private static long         frameNanos;                     // 上一帧的时间
    private static int          keyMask;                        // 累计时间 (ms)
    private static byte[]       bitSetBytes, outBuffer;         // 按键状态 / 按键状态副本
    /**
     * While positive, every paint subtracts the frame time (unless it is Integer.MAX_VALUE) and
     * wipes both key arrays, so input is ignored until it runs out.
     */
    private static int          bufferPos;
    /**
     * Length of both key arrays, one slot per key index.
     */
    private static int          fontHeight = 25;
    private static Random       random;                         // 随机数
    private static int[]        itemTypes;                      // 三角函数表
    private static byte[][]     entries;
    /**
     * paint maps 1 to 4 and 2 to 0 before resolveMode runs.
     */
    private static int          currentMode;

    /**
     * Starts the loop at most once: the guard makes a second call return while lastMenuIndex is
     * already 0 or more.
     */
    protected final void startGame()
    {
        // 检查是否已初始化
        if (lastMenuIndex >= 0)
            return;

        screenWidth = 320;
        screenHeight = 240;

        // Both arrays must exist before the thread starts, because paint copies outBuffer into
        // bitSetBytes index by index.
        bitSetBytes = new byte[fontHeight];
        outBuffer = new byte[fontHeight];

        currentMode = 0;

        // 初始化随机数
        long l2;

        // The Random is reused across restarts and only reseeded from the clock.
        if (random == null) {
            random = new Random(l2 = System.currentTimeMillis());
        } else {
            random.setSeed(l2 = System.currentTimeMillis());
        }
        // Set before the thread starts so run's loop condition already holds on its first check.
        lastMenuIndex = 0;

        new Thread(this).start();
    }

    /**
     * Switches to full-screen mode and makes this canvas the current displayable only if a Display
     * is known and something else is showing.
     */
    private void setupDisplay()
    {
        {
            setFullScreenMode(true);  // 无状态栏，无命令栏，独占

            // 如果不是当前显示，设置为当前显示
            if( display != null && display.getCurrent() != this )
            {
                display.setCurrent(this);
            }
        }
    }
    // 更新逻辑
    public final void run()
    {
        try
        {
            setupDisplay();
            // Clears the paint lock so the first repaint from the loop is not skipped.
            initialized = false;

            // 核心循环
            while (lastMenuIndex >= 0)
            {
                // 暂停中等待唤醒
                if (flagG2)
                {  synchronized( instance )
                    { if( flagG2 ) wait(); }

                    // After waking, the loop re-checks both the exit condition and the pause flag
                    // before doing any work.
                    continue;
                }
                // 强制页面重绘（每帧）
                {  repaint(); serviceRepaints(); }

                if ( chanceRoller != null ) {
                    chanceRoller.update();
                }

                loopCount++;

                // exitX remembers the last non-zero viewX latched by the loop, and exitY counts
                // iterations since then.
                if (viewX != 0) {
                    exitX = viewX;
                    exitY = 0;
                }
                exitY++;
                // cameraY counts iterations the viewZoom value has stayed unchanged. For example,
                // when it changes from 0 to 5, cameraY becomes -1 and stays there. On the next
                // iteration with 5 still held, cameraY becomes 0 and then grows by one per
                // iteration.
                if (cameraX != viewZoom)
                    cameraY = -1;
                if (cameraX != 0)
                    cameraY++;

                // viewY and spawnY are latched into viewX and spawnX and then zeroed, so values
                // set between iterations are seen exactly once.
                cameraX = viewZoom;
                viewX = viewY & ~spawnY;
                spawnX = spawnY;
                viewZoom &= ~spawnY;
                viewY = 0;
                spawnY = 0;

                // In KeyInput mode 1, any bit set in the low 17 bits of the latched value discards
                // it for this iteration.
                if ( chanceRoller != null && chanceRoller.mode == 1 && (cameraX & 0x1FFFF) != 0) {
                    viewZoom = 0;
                    cameraX = 0;
                }

                // 调试菜单显示时
                if (buttonReleased)
                {
                    if (isKeyJustPressed(1028))
                    {
                        // Selection wraps: with five options, moving up from 0 lands on 4, and
                        // moving down from 4 lands on 0.
                        if (--buttonCount < 0)
                            buttonCount = optionNames.length - 1;
                    }
                    else if (isKeyJustPressed(2304))
                    {
                        if (++buttonCount >= optionNames.length)
                            buttonCount = 0;
                    }
                    else if (isKeyJustPressed( 16416 ))
                    {
                        // blinkAlert is recomputed as the OR of all switches, so it stays true
                        // while at least one debug option is on.
                        enabledItems[buttonCount] = !enabledItems[buttonCount];

                        blinkAlert = false;

                        for (int n = 0; n < optionNames.length; n++)
                            blinkAlert |= enabledItems[n];
                    }
                    else if( hasAnyKeyPressed() ) {
                        // Any other key closes the menu and forces a full-screen clear on the next
                        // paint.
                        buttonReleased = false;
                        needsRepaint = true;
                        clearKeys();
                    }
                }
                // 已有选项打开时用快捷键重新打开菜单
                else if (blinkAlert && isKeyJustPressed( 262144 ))
                {
                    clearKeys();
                    buttonReleased = true;
                }
                // 输入按键序列打开调试菜单
                else if (isKeyJustPressed( flagBits[buttonState] ))
                {
                    // Each correct key advances one step through flagBits. The step after the last
                    // code opens the menu and restarts the sequence.
                    if (++buttonState == flagBits.length)
                    {
                        buttonState = 0;
                        clearKeys();
                        buttonReleased = true;
                    }
                }
                else if( hasAnyKeyPressed() ) {
                    // 按错键，序列重新开始
                    buttonState = 0;
                }

                // While the debug menu is open the state is neither updated nor switched, and
                // animFrame and elapsedTicks stand still.
                if (!buttonReleased)
                {
                    // The countdown is frozen in states 10, 4 and 3. It requests a repaint exactly
                    // once, on the step from 0 to -1, and then stays negative.
                    if (menuScroll >= 0 && gameState != 10 && gameState != 4 && gameState != 3 && --menuScroll < 0)
                        needsRepaint = true;

                    resolveMode();

                    // The old state gets phase 3 while gameState still names it. Only then is it
                    // copied to frameCount and replaced by lastScreenId, with -1 marking that
                    // nothing is pending.
                    if (loaded) {
                        runState(3);
                        loaded = false;
                        dirty2 = true; // 转场标记
                        frameCount = gameState;
                        gameState = lastScreenId;
                        lastScreenId = -1;
                    }

                    // Counters are zeroed before phase 0, so the new state's entry code sees
                    // animFrame 0 and elapsedTicks 0.
                    if (dirty2) {
                        dirty2 = false;
                        animFrame = 0;
                        elapsedTicks = 0;
                        runState( 0 );
                    }

                    if ( chanceRoller != null ) {
                        chanceRoller.update();
                    }

                    runState( 1 );
                    animFrame++;
                    // activeCount comes from the last paint, so elapsedTicks adds up real frame
                    // time in milliseconds, at most 1000 per frame.
                    elapsedTicks += activeCount;
                }

                // 本帧结束时间，用于调整休眠时间
                long endTime;
                endTime = System.currentTimeMillis();

                // Clamping keeps the measured work time from going negative if byteCounter is
                // ahead of the clock. On the first pass byteCounter is 0, so the sleep is the 1 ms
                // minimum.
                byteCounter = Math.min(byteCounter, endTime);

                // 固定休眠：0 时让出时间片，>0 时休眠指定时间 (ms)
                if (lastMenuKey >= 0)
                    if (lastMenuKey == 0)
                        Thread.yield();
                    else
                        Thread.sleep(lastMenuKey);
                else
                    // 按目标帧间隔休眠，最少 1 ms
                    Thread.sleep(Math.max(1L, fpsTarget - (endTime - byteCounter)));

                // 更新入口时间戳
                byteCounter = System.currentTimeMillis();
            }
        }
        catch( Exception x )
        { lastMenuIndex = -1; }

        // 回收各种资源
        bitSetBytes = null;
        outBuffer   = null;
        entries     = null;
        System.gc();
        midlet.notifyDestroyed();
    } // run

    /**
     * Clears input and, unless already paused, records which frame or sound to return to, then
     * pauses through handleInterrupt and runs phase 5.
     */
    public final void hideNotify() // 移开窗口时
    {
        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        clearKeys();

        if (flagG2)
            return;  // 避免重复执行

        logoIndex = lastFrameIndex;
        // When audio is ready, the current sound id is remembered instead, and commandDeadline is
        // set to -1.
        if (isAudioReady())
        {
            logoIndex = SoundPlayer.getCurrentId();
            commandDeadline = -1;
        }

        handleInterrupt();
        runState(5);

        // In state 10 the game switches to mode 7 with inMenu set, and the remembered logoIndex is
        // dropped.
        if (gameState == 10)
        {
            inMenu = true;
            setMode(7);
            logoIndex = -1;
        }
        clearKeys();
    } // hideNotify

    /**
     * Does nothing beyond clearing input unless the game is paused. A commandDeadline other than
     * -1 is pushed to four draw frames ahead.
     */
    public final void showNotify()
    {
        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        clearKeys(); // 重置按键

        if (!flagG2)
            return;

        needsRepaint = true;

        if( commandDeadline != -1 ) {
            commandDeadline = animTick + 4;
        }
        handleResume();
        runState(4);
        if (gameState == 3)
            isFading = true;
    }

    /**
     * Sets the pause flag, then blocks the calling thread for 1.5 s before resetting input and
     * running phase 5.
     */
    private void handleInterrupt()
    {
        if( !flagG2 )
        {
            flagG2 = true;    // 游戏暂停
        }

        clearKeys();

        try { Thread.sleep( 1500L ); } catch( Exception e ) { }

        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        runState(5);

        if (gameState == 10)
        {
            inMenu = true;
            setMode(7);
        }
    } // handleInterrupt

    /**
     * Timestamps are reset to now so the first frame after a pause measures from the resume, not
     * the whole pause, which would clamp activeCount to 1000.
     */
    private void handleResume()
    {
        if( flagG2 )
        {
            pollNanos = frameNanos = byteCounter = System.currentTimeMillis();
            flagG2 = false;      // 唤醒游戏

            // 恢复全屏
            setupDisplay();

            // Requests a full redraw on the next paint; repaint is only issued when no paint is in
            // progress.
            drawPending = true;
            if( !initialized )
                repaint();

            resetBuffers();
        }

        // 唤醒暂停的主循环
        if( lastMenuIndex >= 0 )
            synchronized( instance ) {
                try { notifyAll(); } catch( Throwable t ) { throw new IllegalMonitorStateException(); } }

        clearKeys(); // 重置按键

        cursor = -1;
        if (KeyInput.current != null)
            KeyInput.current.mode = -1;

        if( !flagG2 )
            return;

        runState(4);
        if (gameState == 3)
            isFading = true;
    }

    public final void sizeChanged(int height, int width)
    {
    }

    /**
     * Remembers when it last ran. A gap of over 3000 ms between paints is treated as a pause
     * followed by an immediate resume.
     */
    public final void paint( Graphics g )
    {
        backBuffer = g;
        long timer = System.currentTimeMillis() - drawNanos;
        drawNanos  = System.currentTimeMillis();

        // 两次 paint 间隔超过 3000 ms 时，按一次暂停和恢复处理
        if( timer > 3000 && drawNanos != 0 )
        {
            handleInterrupt();

            handleResume();
        }

        // 暂停中或正在绘制时不绘制
        if( flagG2 || initialized )
            { drawPending = false; return; }

        // 置位绘制锁
        initialized = true;

        // 拷贝按键状态
        for( int i = 0; i < fontHeight; i++ )
        {
            bitSetBytes[i] = outBuffer[i];

            if( outBuffer[i] != 0 )
            {
                if( outBuffer[i] < 0 )
                    outBuffer[i] = 0;
                else if( outBuffer[i] < 126 ) {
                    outBuffer[i]++;
                    if( i >= 18 )
                        outBuffer[i] = (byte) -outBuffer[i];
                }
            }
        }

        // While bufferPos is positive, the key state is wiped after the snapshot has been taken.
        if( bufferPos > 0 )
        {
            if( bufferPos != 0x7fffffff ) // Integer.MAX_VALUE
                 bufferPos -= activeCount;

            resetBuffers();
        }

        switch( currentMode )
        {
            case 1:
                currentMode = 4;
                break;

            case 2:
                currentMode = 0;
                break;
        }

        resolveMode();

        pollNanos = System.currentTimeMillis();

        // 本帧耗时，限制在 0..1000 ms
        activeCount = (int) (pollNanos - frameNanos);
        if( activeCount < 0 ) {
            activeCount = 0;
        }

        if( activeCount > 1000 )
            activeCount = 1000;
        frameNanos = pollNanos;
        keyMask += activeCount;
        animTick++;

        try {

            // 绑定 Graphics 对象
            graphics = bufferGraphics = g;

            int i;
            int found = -1;

            // 从尾部找第一个刚按下的键
            for (i = fontHeight; --i >= 0;) {
                if (bitSetBytes[i] == 1)
                {
                    found = i;
                    break;
                }
            }

            if ( found != -1) {
                logoX = keyMask;
            }

            // logoX falls back to 0 once more than logoY ms have passed since that press.
            if (keyMask - logoX > logoY)
                logoX = 0;

            if (buttonReleased)
            {
                drawMenu();
            } else {

                // State 10 never gets the black clear. A pending first draw also sends a pointer
                // release at (-1000, -1000) and zeroes menuScroll.
                if (gameState != 10 && (needsRepaint || drawPending)) {
                    if (drawPending) {
                        pointerReleased( -1000, -1000 );
                        menuScroll = 0;
                    }

                    // 渲染全屏背景
                    graphics.setColor(0);
                    fillRectMirrored( graphics, 0, 0, screenWidth, screenHeight, true);
                }
                int i2;
                runState(2);

                // 右下角图层
                if ( nextPhase != -1 && sprites[3] != null && gameState != 16 && gameState != 12 && gameState != 7 && frameCount != 7) {

                    i2 = 320 - getMaxX( 7, 5, 0, false );
                    int i4 = 240 - getMaxY( 7, 5, 0, false );
                    int i6 = getMaxX( 7, 5, 0, false );
                    int i7 = getMaxY( 7, 5, 0, false );
                    setClipMirrored( graphics, i2, i4, i6, i7, true );
                    if (gameState == 5)
                        sprites[3].setFrame(0);
                    else
                        sprites[3].setFrame(1);

                    sprites[3].draw(graphics, 0, 0, 0, 0, 0, 0, 0);
                }

                // 左右软键
                if (sprites != null && sprites[1] != null ) {
                    sprites[1].setFrame( 0 );

                    if (selectedSlot != -1)
                    {
                        // Drawn at the bottom-left corner and moved 5 px right and up while key 12
                        // is down. The right soft key below does the same mirrored while key 13 is
                        // down.
                        if (selectedSlot == -2)
                            sprites[7].draw(graphics, 2, 0, 0 + (chanceRoller.isKeyDown( 12 ) ? 5 : 0), 240 - (chanceRoller.isKeyDown( 12 ) ? 5 : 0), 0, 0, 0);
                        else {
                            sprites[1].drawString(graphics, getString2(selectedSlot), 3, screenHeight - 3, 0x24);
                        }
                    }

                    if (nextPhase != -1)
                    {
                        int i7;
                        if (nextPhase == -3) {
                            i7 = 4;
                        } else {
                            i7 = 5;
                        }
                        sprites[7].draw(graphics, i7, 0, 320 - (chanceRoller.isKeyDown( 13 ) ? 5 : 0), 240 - (chanceRoller.isKeyDown( 13 ) ? 5 : 0), 0, 0, 0);
                    }

                }

                // Restores the full-screen clip so the debug overlays are not cut by the soft-key
                // clip.
                setClipMirrored( graphics, 0, 0, 320, 240, true );

                if (enabledItems[1]) {
                    // 已用堆内存 / 总堆内存 (KB)
                    int i8 = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                    i2 = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                    if( sprites != null && sprites[1] != null && sprites[1].images != null ) {

                        setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
                        graphics.setColor(0xFF000000);
                        fillRectMirrored( graphics, 0, 0, screenWidth, 20, true );
                        graphics.setColor(0xFFFFFFFF);
                        int j1 = i2 - i8;
                        drawText(new StringBuffer().append("HEAP = ").append(j1).append("K").append(" / ").append(i2).append("K")
                                .append("    usetime :").append(formatElapsedTime()).toString(), 5, 5, 0x14);
                    }
                }
                if (enabledItems[4]) {
                    graphics.setColor( 0x0 );
                    fillRectMirrored( graphics, 0, 0, 70, 14, true );
                    graphics.setColor(0xFFFFFFFF);
                    drawText( new StringBuffer().append("CAM::").append( Integer.toString( menuLength ) ).toString(), 238, 2, 0x14 );
                }
                // Counts paints and, once more than a second has passed, turns them into a rate.
                // For example, 45 paints over 1500 ms gives FPS 30. The bar moves 20 px down when
                // the heap bar is also shown.
                if (enabledItems[0]) {
                    introStep++;
                    long l1;
                    if ( (l1 = System.currentTimeMillis()) - lastTickTime2 > 1000L) {
                        outroStep = (1000 * introStep) / (int) (l1 - lastTickTime2);
                        introStep = 0;
                        lastTickTime2 = l1;
                    }
                    if (sprites != null && sprites[1] != null && sprites[1].images != null) {

                        i2 = enabledItems[1] ? 20 : 0;
                        setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
                        graphics.setColor(0xFF000000);
                        fillRectMirrored( graphics, 0, i2, screenWidth / 3, 20, true );
                        graphics.setColor(0xFFFFFFFF);

                        drawText(new StringBuffer().append("FPS = ").append(outroStep).toString(), 5, i2 + 5, 0x14);
                    }
                }

                SoundPlayer.update();

                // With any debug option on, drawMenu is called again on top of the finished frame.
                if (blinkAlert)
                    drawMenu();
            }
        } catch (Exception e) { lastMenuIndex = -1; } // 渲染出错，终止游戏
        // Always reached, since exceptions are caught above. The lock is released and the paint
        // Graphics is dropped so it is not kept after paint returns.
        initialized = false;  // 还原绘制锁

        backBuffer = null;

        drawPending = false;
    } // paint

    /**
     * Zeroes both key arrays. The null check covers calls made after run has released them.
     */
    public static void resetBuffers() {
        if( bitSetBytes != null && outBuffer != null )
            for( int i = 0; i < fontHeight; i++ )
                bitSetBytes[i] = outBuffer[i] = 0;
    }

    // 除以 256 并四舍五入
    static final int roundShift8(int n)
    {
        // Rounds half up in 8.8 fixed point: 383 gives 1 and 384 gives 2. The arithmetic shift
        // also rounds negatives upward, so -129 gives -1.
        return ( n + 128 ) >> 8;
    }

    private static boolean sameSign( int s1, int s2 )
    {
        // The XOR's sign bit is set only when the signs differ. Zero counts as non-negative, so
        // (0, -1) is false.
        return ( s1 ^ s2 ) >= 0;
    }

    /**
     * A size outside 1..10000 shows the text untimed and also pauses player2. clearBanner unpauses
     * it when the banner goes.
     */
    public static void showTimedText( int str, int size ) {
        showBanner( getString2( str ), 4, size, true );
        if( ( size <= 0 || size > 10000 ) && player2 != null )
            player2.pause();
    }

    public static void showCount( int count )
    {
        // Level 7 counts out of 8 and ignores counts above 8; other levels count out of 5. For
        // example, count 3 on level 2 appends " 3/5" to the text.
        if( levelIndex == 7 && count > 8 )
            return;

        // The banner parameter array must hold at least 14 slots; a shorter or missing one is
        // replaced.
        if (glyphWidths2 == null || glyphWidths2 != null && glyphWidths2.length < 14)
        {
            glyphWidths2 = null;
            glyphWidths2 = new int[14];
        }

        // Slot 0 holds a string id, and slots 12 and 13 hold follow-up ids that clearBanner shows
        // in turn. Both follow-ups are emptied here.
        glyphWidths2[0] = 11264;

        glyphWidths2[12] = 0;
        glyphWidths2[13] = 0;

        activateSlot( 22 );

        showBanner( new StringBuffer().append( getString2( 11264 ) ).append( " " ).append( count ).append( '/' ).append( levelIndex == 7 ? 8 : 5 ).toString(), 4, 40, true );

    } // showCount

    private static void showBanner( String str, int step, int size, boolean jc )
    {

        // A null text clears the banner instead of showing one.
        if( str == null )
        {
            clearBanner();
            return;
        }

        if( glyphWidths2 == null || glyphWidths2 != null && glyphWidths2.length < 14 )
        {
            glyphWidths2 = null;
            glyphWidths2 = new int[14];
        }

        // Slot 1 holds the text length, slot 2 the number of characters already revealed, and slot
        // 3 the duration.
        glyphWidths2[1] = str.length();
        glyphWidths2[2] = 0;

        glyphWidths2[4] = 100;

        glyphWidths2[5] = 1;

        // 有效时长时按时长显示，否则一次显示全部并放到底部
        if( size > 0 && size <= 10000 )
        {
            glyphWidths2[3] = size;
        }
        else
        {
            // Untimed banners are revealed in full at once, get duration 10000 and slot 9 set, and
            // are forced to the step-5 layout.
            glyphWidths2[9]  = 1;
            glyphWidths2[3]  = 10000;
            glyphWidths2[2]  = glyphWidths2[1];
            step = 5;
        }

        playerLabel = str;

        // Only step 5 selects the lower position (160, 270); every other step uses (160, 90).
        switch( step )
        {
            // 底部
            case 5:
                glyphWidths2[6] = 160;
                glyphWidths2[7] = 270;
                glyphWidths2[8] = 33;
                return;

            // 顶部
            default:
                glyphWidths2[6] = 160;
                glyphWidths2[7] = 90;
                glyphWidths2[8] = 3;
                return;
        }

    } // showBanner

    private static void clearBanner()
    {
        // 清空显示
        playerLabel = null;

        // Chains queued banners. A non-zero slot 0 shows the id in slot 12 and clears both slots.
        // Once those are empty, slot 13 is shown. With nothing left, cameraX5 is set to 5000 and
        // Entity.debugMode is turned off.
        if (isCurrentKindThree())
        {
            if (glyphWidths2[0] != 0 && glyphWidths2[12] != 0 && glyphWidths2[13] != 0)
            {
                glyphWidths2[0] = 0;
                showBanner( getString2( glyphWidths2[12] ), 4, 40, true );
                glyphWidths2[12] = 0;
            }
            else if (glyphWidths2[0] != 0 && glyphWidths2[12] != 0 && glyphWidths2[13] == 0)
            {
                glyphWidths2[0] = 0;
                showBanner( getString2( glyphWidths2[12] ), 4, 40, true );
                glyphWidths2[12] = 0;
            }
            else if (glyphWidths2[0] == 0 && glyphWidths2[12] == 0 && glyphWidths2[13] != 0)
            {
                showBanner( getString2( glyphWidths2[13] ), 4, 40, true );
                glyphWidths2[13] = 0;
            }
            else if (glyphWidths2[0] == 0 && glyphWidths2[12] == 0 && glyphWidths2[13] == 0)
            {
                cameraX5 = 5000;
                Entity.debugMode = false;
            }

        }

        sprites[1].setAlpha( 0, 0xFF );
        if( glyphWidths2 == null )
        {
            return;
        }

        // These resets run after any chained showBanner call above, so they also apply to the
        // banner just queued.
        glyphWidths2[4] = 100;
        glyphWidths2[3] = 0;
        glyphWidths2[9]  = 0;

        if( player2 != null )
        {
            player2.unpause();
        }

    } // clearBanner

    // 返回 1=到达上限，0=降到 0，2=进行中
    public static int updatePageTimer() {
        // dirtyFlag starts false, so the first call only counts down from pageIndex. Each call
        // after the timer ends restarts at 50 and then counts down in the same call.
        if (dirtyFlag)
        {
            pageCount = 50;
            pageSize = 100;
            pageIndex = pageCount;
            dirtyFlag = false;
        }

        pageIndex--;
        // A double tap adds 15, a net gain of 14 for that call. Starting from 50 with a tap every
        // call, the values are 64, 78, 92 and then 106, which is clamped to 100 and returns 1.
        if (isDoubleTapped( 0x4020 ))
        {
            pageIndex += 15;
        }

        if (pageIndex >= pageSize)
        {
            pageIndex = pageSize;
            dirtyFlag = true;
            return 1;
        }
        // Without taps, the timer reaches 0 on the 50th call after a restart.
        if (pageIndex <= 0)
        {
            pageIndex = 0;
            dirtyFlag = true;
            return 0;
        }

        return 2;
    }

    private static boolean dirtyFlag;

    // 按 h / w 的比例裁切宽度后绘制 sprites[42]
    public static void drawPanel( Graphics g, int x, int y, int w, int h ) {
        int r2 = x - 29;
        // The clip is a 58 px window starting 29 px left of x, cut to h/w of its width. For
        // example, h=1 and w=2 leaves 29 px.
        int s = h * 58 / w;
        setClipMirrored( g, r2, 0, s, 240, true );

        sprites[42].draw( g, 147, 0, x, y, 0, 0, 0 );

        setClipMirrored( g, 0, 0, 320, 240, true );

    }

    public static void setDelayedTwo() {
        delayedActions = 2;
    }

    // 用单色图像铺满画面
    private static void drawTiledFill(int color) {
        if (iconImage == null)
        {
            int size = 38400;
            int[] pixels = new int[38400];
            while (size > 0) {
                size--;
                pixels[size] = color;
            }
            iconImage = Image.createRGBImage(pixels, 160, 240, true);
        }

        for (int i = 0; i < 2; i ++){
            for (int j = 0; j < 4; j++){
                drawImageMirrored(graphics, iconImage, i * 160, j * 240, 20, true);
            }
        }
        iconImage = null;
    }

    /**
     * Drops any cached fill image and cancels pending delayed actions.
     */
    public static void resetIcon() {
        iconImage = null;
        delayedActions = 0;
    }

    // 画粗线：沿主方向的垂直方向平移画 s 条线
    static void drawThickLine( Graphics g, int s, int x1, int y1, int x2, int y2, int color ) {
        // The offset goes across the main direction: vertical for mostly horizontal lines,
        // horizontal otherwise. Offsets run from -s/2 to s/2-1, so s=4 draws offsets -2 to 1.
        int r1 = Math.abs(x2 - x1);
        int r2 = Math.abs(y2 - y1);
        int s2 = s >> 1;

        g.setColor( color );
        for (int i = -s2; i < s2; i++){
            if (r1 > r2)
                drawLineMirrored( g, x1, y1 + i, x2, y2 + i, true );
            else
                drawLineMirrored( g, x1 + i, y1, x2 + i, y2, true );
        }
    }

    // 二分查找 tanValue 不大于 value 的最大角度
    private static int findIndex(int start, int end, int value) {

        // Assumes tanValue increases over [start, end]. The search narrows to two neighbours, then
        // returns end if its value is already reached.
        while (start + 1 < end) {
            int mid = (start + end) >> 1;
            if (value > tanValue(mid))
                start = mid;
            else
                end = mid;
        }
        if (value >= tanValue(end))
            return end;
        else
            return start;
    }

    /**
     * Divides the value a quarter turn away by the value at the angle, scaled by 256. It gives
     * Integer.MAX_VALUE where the divisor is 0.
     */
    static int tanValue(int angle) {
        int sinVal = sinValue(angle);
        if (sinVal == 0)
            return Integer.MAX_VALUE;
        else
            return (sinValue(MAX_ACTORS - angle) << 8) / sinVal;
    }

    // 查表三角函数，angle360 为一整周
    static int sinValue(int angle)
    {
        // Negative angles are mirrored, and the mask wraps angles into one turn, which requires
        // angle360 to be a power of two.
        if (angle < 0)
            angle = -angle;

        angle &= angle360 - 1;

        // Only the first quarter is stored. The signs applied per quarter are +, -, - and +, the
        // same pattern as a cosine.
        if (angle <= MAX_ACTORS)
            return itemTypes[angle];

        if (angle < angle180)
            return -itemTypes[angle180 - angle];

        if (angle <= angle270)
            return -itemTypes[angle - angle180];
        else
            return itemTypes[angle360 - angle];
    }

    // 四分之一圆周
    static final int MAX_ACTORS;
    // 半圆周
    static final int angle180;
    // 四分之三圆周
    private static int angle270;
    // 整圆周
    static final int angle360;

    // 取 [min, value) 内的随机数
    static int randomRange(int min, int value)
    {
        // Equal bounds return min without drawing from the generator. Otherwise nextInt is made
        // non-negative and reduced modulo the range. For example, min 3 and value 7 gives 3 plus n
        // % 4, in 3..6.
        if (value == min)
            return value;
        int value2 = random.nextInt();

        if (value2 < 0)   value2 = -value2;

        return min + value2 % (value - min);
    }
}
