/*
 * Runs a hearing test on the left ear and then the right ear over eight frequencies, and records a
 * dB threshold for each one. onStart resets both result maps and the test state. onResume shows a
 * five-second countdown dialog that starts the first tone. Each Heard or Unheard press goes
 * through heardAction or unheardAction, which change the level and call play for the next tone.
 * play looks up an amplitude for the dB level, plays it on a background thread and restarts a
 * flicker thread that blinks a reminder when no answer comes. When an ear's eight frequencies are
 * done, btnNext either switches to the right ear or sends both results to TestResultActivity.
 */
package com.mivalia.jinghao.w3.ui.test;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivalia.jinghao.w3.BaseToolBarActivity;
import com.mivalia.jinghao.w3.R;
import com.mivalia.jinghao.w3.util.AudioHelper;
import com.mivalia.jinghao.w3.view.CountDownDialog;

import java.util.HashMap;

import me.forrest.commonlib.util.CommonUtil;

public class TestEarActivity extends BaseToolBarActivity {
    private static final String TAG = TestEarActivity.class.getSimpleName();
    
    /**
     * 开始播放的db
     * */
    private final static int Start_Play_dB = 50;
    
    /**
     * 最小的dB
     * */
    private final static int Min_dB = 20;

    private TextView tvEar;
    private LinearLayout layoutLeft, layoutRight;
    private LinearLayout layoutLeftImage, layoutRightImage;
    private TextView tvLeft1, tvLeft2, tvLeft3, tvLeft4;
    private TextView tvLeft5, tvLeft6, tvLeft7, tvLeft8;
    private TextView tvRight1, tvRight2, tvRight3, tvRight4;
    private TextView tvRight5, tvRight6, tvRight7, tvRight8;

    private Button btnHeard, btnUnheard, btnNext;
    private TextView tvNotice;
    
    /**
     * Holds the current countdown. It is replaced each time a countdown dialog is shown, and the
     * dialog's button listener cancels it so the tone is not started a second time by onFinish.
     */
    private CountDownTimer timer;
    /**
     * Loop flag of the flicker thread: the thread sets it true when it starts, and clearing it
     * (onPause) ends the loop within one 100 ms sleep.
     */
    private boolean showNoticeRunnable;
    /**
     * Non-null while a flicker thread is running; showNotice checks it so a new tone reuses the
     * running thread instead of starting a second one. The thread clears it itself on exit.
     */
    private Thread th;
    /**
     * Cleared by showNextBtn once an ear is finished, so the next blink hides the notice instead
     * of showing it.
     */
    private boolean needFlicker;
    /**
     * Milliseconds since the last tone started, counted in 100 ms steps by the flicker thread and
     * reset to 0 by showNotice.
     */
    private int cntTime;
    private AudioHelper audioHelper; 
    private Vibrator vibrator;     // 震动设备
 
    // 测试频率数据
    private final static int[] FREQ = new int[]{1000, 1500, 2000, 2500, 3000, 4000, 500, 250};
    
    /**
     * Maps each test frequency in Hz to its threshold in dB. onStart fills all eight keys with
     * Min_dB, so every get made when building the result arrays finds an entry.
     */
    private final HashMap<Integer, Integer> 
        leftEarTestResult  = new HashMap<> (8),
        rightEarTestResult = new HashMap<> (8);

    /**
     * Both are set by play. heardAction records curPlaydB as the threshold, and unheardAction uses
     * curPlayFreq to apply the wider 250 Hz volume limit.
     */
    private int curPlaydB, curPlayFreq;
    /**
     * Index into FREQ of the frequency under test for each ear. It also equals the number of
     * frequencies already recorded, so it is passed straight to updateProgress. Reaching 8 ends
     * that ear.
     */
    private int leftFreqIndex, rightFreqIndex;   
    /**
     * last_unheard_db is above 0 only after an Unheard press at the current frequency; heardAction
     * then accepts the next Heard as the threshold. Both values go back to 0 whenever a frequency
     * is recorded.
     */
    private int last_heard_db, last_unheard_db;
    /**
     * Either "left" or "right". heardAction, unheardAction and the btnNext handler use it to
     * choose which index, result map and progress row to update.
     */
    private String curTestEar;
    CountDownDialog dialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_ear);

        initView();
        audioHelper = new AudioHelper();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Everything below resets the test to the left ear's first frequency at Start_Play_dB with
        // no recorded answers. That runs each time the activity becomes visible again, so results
        // from an interrupted run are discarded.
        updateProgress("left" , 0);
 
        btnHeard.setVisibility(View.VISIBLE);
        btnUnheard.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        
        leftEarTestResult.put(250,  Min_dB);
        leftEarTestResult.put(500,  Min_dB);
        leftEarTestResult.put(1000, Min_dB);
        leftEarTestResult.put(1500, Min_dB);
        leftEarTestResult.put(2000, Min_dB);
        leftEarTestResult.put(2500, Min_dB);
        leftEarTestResult.put(3000, Min_dB);
        leftEarTestResult.put(4000, Min_dB);

        rightEarTestResult.put(250,  Min_dB);
        rightEarTestResult.put(500,  Min_dB);
        rightEarTestResult.put(1000, Min_dB);
        rightEarTestResult.put(1500, Min_dB);
        rightEarTestResult.put(2000, Min_dB);
        rightEarTestResult.put(2500, Min_dB);
        rightEarTestResult.put(3000, Min_dB);
        rightEarTestResult.put(4000, Min_dB);
        
        curTestEar    = "left"; 
        last_heard_db = 0;
        last_unheard_db = 0;
        leftFreqIndex = 0;
        rightFreqIndex = 0;
        curPlaydB = Start_Play_dB;
     
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog's button and the timer's onFinish both start the first left-ear tone. The
        // listener reads timer only when clicked, so it can be assigned after show().
        dialog = new CountDownDialog(this, R.layout.dialog_count_down, false);
        dialog.setOnClickBottomListener(countDownDialog -> {
            timer.cancel();
            countDownDialog.dismiss();
            play(0, Start_Play_dB, "left");
        });
        dialog.setBtnText(getString(R.string.confirm) + "(5)");
        dialog.show();
        // onTick writes i and then decrements it, so the button label counts down from 5 until
        // onFinish dismisses the dialog and plays.
        timer = new CountDownTimer(5000, 1000) {
            int i = 5;
            @Override
            public void onTick(long millisUntilFinished) {
                dialog.setBtnText(getString(R.string.confirm) + "(" + (i--) + ")");
                dialog.refreshView();
            }
        
            @Override
            public void onFinish() {
                dialog.dismiss();
                play(0, Start_Play_dB, "left");
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tone and lets the flicker loop end within one 100 ms sleep. The countdown
        // goes too; onResume starts a new one.
        audioHelper.stop();
        showNoticeRunnable = false;
        timer.cancel();
        dialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void initView() {
        super.initView();
        toolbarRight.setText(R.string.exit);
        toolbarTitle.setText("");
        
        tvEar = this.findViewById(R.id.tv_ear);

        layoutLeft = this.findViewById(R.id.ll_left_num);
        layoutLeftImage = this.findViewById(R.id.ll_left_image);
        tvLeft1 = this.findViewById(R.id.tv_left_1);
        tvLeft2 = this.findViewById(R.id.tv_left_2);
        tvLeft3 = this.findViewById(R.id.tv_left_3);
        tvLeft4 = this.findViewById(R.id.tv_left_4);

        tvLeft5 = this.findViewById(R.id.tv_left_5);
        tvLeft6 = this.findViewById(R.id.tv_left_6);
        tvLeft7 = this.findViewById(R.id.tv_left_7);
        tvLeft8 = this.findViewById(R.id.tv_left_8);

        layoutRight = this.findViewById(R.id.ll_right_num);
        layoutRightImage = this.findViewById(R.id.ll_right_image);

        tvRight1 = this.findViewById(R.id.tv_right_1);
        tvRight2 = this.findViewById(R.id.tv_right_2);
        tvRight3 = this.findViewById(R.id.tv_right_3);
        tvRight4 = this.findViewById(R.id.tv_right_4);
        tvRight5 = this.findViewById(R.id.tv_right_5);
        tvRight6 = this.findViewById(R.id.tv_right_6);
        tvRight7 = this.findViewById(R.id.tv_right_7);
        tvRight8 = this.findViewById(R.id.tv_right_8);

        btnHeard   = this.findViewById(R.id.btn_heard);
        btnUnheard = this.findViewById(R.id.btn_unheard);
        btnNext    = this.findViewById(R.id.btn_next_step);
        tvNotice   = this.findViewById(R.id.tv_test_notice);

        // Each answer vibrates for 200 ms and hides the blinking reminder. vibrator is assigned at
        // the end of initView, before any click can arrive.
        btnHeard.setOnClickListener(v -> {
            //震动200毫秒
            vibrator.vibrate(200);

            tvNotice.setVisibility(View.INVISIBLE);
            heardAction();
        });

        btnUnheard.setOnClickListener(v -> {
            vibrator.vibrate(200);

            tvNotice.setVisibility(View.INVISIBLE);
            unheardAction();
        });

        btnNext.setOnClickListener(v -> {
            // The button's text tells which phase ended: "next" comes after the left ear and
            // repeats the onStart reset and the countdown for the right ear; "read_test_result"
            // comes after the right ear.
            if(btnNext.getText().equals(getString(R.string.next))){
                curTestEar    = "right";
                last_heard_db = 0;
                last_unheard_db = 0;
                leftFreqIndex = 0;
                rightFreqIndex = 0;
                curPlaydB = Start_Play_dB;

                updateProgress("right" , 0);

                btnNext.setVisibility(View.INVISIBLE);
                btnHeard.setVisibility(View.VISIBLE);
                btnUnheard.setVisibility(View.VISIBLE);
                dialog = new CountDownDialog(this, R.layout.dialog_count_down, false);
                dialog.setOnClickBottomListener(countDownDialog -> {
                    timer.cancel();
                    countDownDialog.dismiss();
                    play(0, Start_Play_dB, "right");
                });
                dialog.setBtnText(getString(R.string.confirm) + "(5)");
                dialog.show();
                timer = new CountDownTimer(5000, 1000) {
                    int i = 5;
                    @Override
                    public void onTick(long millisUntilFinished) {
                        dialog.setBtnText(getString(R.string.confirm) + "(" + (i--) + ")");
                        dialog.refreshView();
                    }
                
                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                        play(0, Start_Play_dB, "right");
                    }
                }.start();
            } else if(btnNext.getText().equals(getString(R.string.read_test_result))){
                Intent intent = new Intent(getApplicationContext(), TestResultActivity.class);
                // Each array is built in ascending frequency order (250 to 4000 Hz), not in the
                // FREQ test order. TestResultActivity receives them under the keys "leftResult"
                // and "rightResult".
                int [] leftResult = new int[]{
                        leftEarTestResult.get(250),
                        leftEarTestResult.get(500),
                        leftEarTestResult.get(1000),
                        leftEarTestResult.get(1500),
                        leftEarTestResult.get(2000),
                        leftEarTestResult.get(2500),
                        leftEarTestResult.get(3000),
                        leftEarTestResult.get(4000)
                };
                int [] rightResult = new int[]{
                        rightEarTestResult.get(250),
                        rightEarTestResult.get(500),
                        rightEarTestResult.get(1000),
                        rightEarTestResult.get(1500),
                        rightEarTestResult.get(2000),
                        rightEarTestResult.get(2500),
                        rightEarTestResult.get(3000),
                        rightEarTestResult.get(4000)
                };
                intent.putExtra("leftResult", leftResult);
                intent.putExtra("rightResult", rightResult);
                startActivity(intent);
            }
        });
        // Obtained here, after the listeners are set, but still before any button can be pressed.
        vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
    }

    /**
     * Shows only the given ear's row and selects its first num markers. For example, num = 3
     * selects markers 1 to 3 and clears 4 to 8. The right row's markers are not cleared when the
     * left row is shown, or the other way round.
     */
    private void updateProgress(String earType, int num){
        boolean[] ifShow = new boolean[8];
        for (int i = 0; i < num; i++){
            ifShow[i] = true;
        }

        if(earType.equals("left")){
            tvEar.setText(R.string.left_ear);

            layoutLeft.setVisibility(View.VISIBLE);
            layoutLeftImage.setVisibility(View.VISIBLE);

            layoutRight.setVisibility(View.INVISIBLE);
            layoutRightImage.setVisibility(View.INVISIBLE);

            tvLeft1.setSelected(ifShow[0]);
            tvLeft2.setSelected(ifShow[1]);
            tvLeft3.setSelected(ifShow[2]);
            tvLeft4.setSelected(ifShow[3]);

            tvLeft5.setSelected(ifShow[4]);
            tvLeft6.setSelected(ifShow[5]);
            tvLeft7.setSelected(ifShow[6]);
            tvLeft8.setSelected(ifShow[7]);
        } else if(earType.equals("right")){
            tvEar.setText(R.string.right_ear);

            layoutLeft.setVisibility(View.INVISIBLE);
            layoutLeftImage.setVisibility(View.INVISIBLE);

            layoutRight.setVisibility(View.VISIBLE);
            layoutRightImage.setVisibility(View.VISIBLE);

            tvRight1.setSelected(ifShow[0]);
            tvRight2.setSelected(ifShow[1]);
            tvRight3.setSelected(ifShow[2]);
            tvRight4.setSelected(ifShow[3]);

            tvRight5.setSelected(ifShow[4]);
            tvRight6.setSelected(ifShow[5]);
            tvRight7.setSelected(ifShow[6]);
            tvRight8.setSelected(ifShow[7]);
        }
    }
    
    /**
     * Replaces the two answer buttons with btnNext showing the given text. btnNext's handler later
     * compares against that text to decide what to do.
     */
    private void showNextBtn(String text){
        btnNext.setText(text);
        btnNext.setVisibility(View.VISIBLE);

        btnHeard   .setVisibility(View.INVISIBLE);
        btnUnheard .setVisibility(View.INVISIBLE);

        needFlicker = false;
    }
    
    /**
     * 听到声音时：
     * 1. 当前分贝高于 Start_Play_dB，或之前有未听到的分贝，则记录当前分贝并切换到下一个频率
     * 2. 否则降低10分贝继续播放；低于 Min_dB 时记录 Min_dB 并切换到下一个频率
     * */
    private void heardAction(){
        // For example, at 1000 Hz: Heard at 50 drops to 40; Unheard at 40 sets last_unheard_db =
        // 40 and plays 45; Heard at 45 takes the second branch, records 45 and moves to 1500 Hz at
        // 50 dB.
        if(curTestEar.equals("left")){
            if (leftFreqIndex < 8)
            {
                // Above Start_Play_dB the level can only have been reached by Unheard presses, so
                // the first Heard there is taken as the threshold. For example, Unheard at 50
                // gives 55, and Heard at 55 records 55.
                if (curPlaydB > Start_Play_dB)
                {
                    curPlayFreq = FREQ[leftFreqIndex];
                    leftEarTestResult.put(FREQ[leftFreqIndex], curPlaydB);
                    int playFreqIndex = ++leftFreqIndex;

                    last_heard_db = 0;
                    last_unheard_db = 0;

                    updateProgress("left", playFreqIndex);

                    curPlaydB = Start_Play_dB;
                } else if(last_unheard_db > 0) {
                    curPlayFreq = FREQ[leftFreqIndex];
                    leftEarTestResult.put(FREQ[leftFreqIndex], curPlaydB);
                    int playFreqIndex = ++leftFreqIndex;

                    last_heard_db = 0;
                    last_unheard_db = 0;

                    updateProgress("left", playFreqIndex);
                    curPlaydB = Start_Play_dB;
                } else {
                    last_heard_db = curPlaydB;
                    // Going down in steps of 10 from 50 gives 40, 30, 20. A Heard at 20 would give
                    // 10, which is below Min_dB, so 20 is recorded instead.
                    int nextPlaydB = curPlaydB - 10;
                    if (nextPlaydB >= Min_dB) {
                        curPlaydB = nextPlaydB;
                    } else {
                        curPlayFreq = FREQ[leftFreqIndex];
                        leftEarTestResult.put(FREQ[leftFreqIndex], Min_dB);
                        int playFreqIndex = ++leftFreqIndex;

                        last_heard_db = 0;
                        last_unheard_db = 0;

                        updateProgress("left", playFreqIndex);
                        curPlaydB = Start_Play_dB;
                    }
                }
                // After this ear's eighth frequency is recorded, the tone stops and btnNext offers
                // the right ear. Otherwise the next tone plays at the level set above.
                if (leftFreqIndex < 8)
                {
                    play(leftFreqIndex, curPlaydB, "left");
                } else {
                    audioHelper.stop();
                    showNextBtn(getString(R.string.next));
                    Log.d(TAG, "左耳测试结果:" + leftEarTestResult);
                }
            }
        }else if(curTestEar.equals("right")){
            if (rightFreqIndex < 8)
            {
                if (curPlaydB > Start_Play_dB)
                {
                    curPlayFreq = FREQ[rightFreqIndex];
                    rightEarTestResult.put(FREQ[rightFreqIndex], curPlaydB);
                    int playFreqIndex = ++rightFreqIndex;

                    last_heard_db = 0;
                    last_unheard_db = 0;

                    updateProgress("right", playFreqIndex);
                    curPlaydB = Start_Play_dB;
                } else if(last_unheard_db > 0) {
                    curPlayFreq = FREQ[rightFreqIndex];
                    rightEarTestResult.put(FREQ[rightFreqIndex], curPlaydB);
                    int playFreqIndex = ++rightFreqIndex;

                    last_heard_db = 0;
                    last_unheard_db = 0;
                    updateProgress("right", playFreqIndex);
                    curPlaydB = Start_Play_dB;
                } else {
                    last_heard_db = curPlaydB;
                    int nextPlaydB = curPlaydB - 10;
                    if (nextPlaydB >= Min_dB) {
                        curPlaydB = nextPlaydB;
                    } else {
                        curPlayFreq = FREQ[rightFreqIndex];
                        rightEarTestResult.put(FREQ[rightFreqIndex], Min_dB);
                        int playFreqIndex = ++rightFreqIndex;

                        last_heard_db = 0;
                        last_unheard_db = 0;
                        updateProgress("right", playFreqIndex);
                        curPlaydB = Start_Play_dB;
                    }
                }
                if(rightFreqIndex < 8) {
                    play(rightFreqIndex, curPlaydB, "right");
                } else {
                    showNextBtn(getString(R.string.read_test_result));
                    audioHelper.stop();
                    Log.d(TAG, "右耳测试结果:" + rightEarTestResult);
                }
            }
        }
    }
    
    
    /**
     * Each Unheard press raises the level by 5 dB and replays the same frequency. The press is
     * remembered in last_unheard_db so that the next Heard ends this frequency.
     */
    private void unheardAction(){
        if(curTestEar.equals("left")){
            last_unheard_db = curPlaydB;
            int nextPlaydB = curPlaydB + 5;

            // The ceiling is 100 dB, or 110 dB at 250 Hz, which matches the highest keys in the
            // tables. For example, at 2000 Hz, Unheard at 100 would give 105, so a toast is shown
            // and the tone is not replayed. The level stays at 100, with last_unheard_db set to
            // 100.
            if(curPlayFreq == 250 || nextPlaydB > 100){
                if(curPlayFreq == 250 && nextPlaydB <= 110){
                    play(leftFreqIndex, nextPlaydB, "left");
                } else {
                    CommonUtil.showToastLong(this, "已经到了最大测试音量");
                }
            }else {
                play(leftFreqIndex, nextPlaydB, "left");
            }
        } else if(curTestEar.equals("right")){
            last_unheard_db = curPlaydB;
            int nextPlaydB = curPlaydB + 5;

            if(curPlayFreq == 250 || nextPlaydB > 100){
                if(curPlayFreq == 250 && nextPlaydB <= 110){
                    play(rightFreqIndex, nextPlaydB, "right");
                } else {
                    CommonUtil.showToastLong(this, "已经到了最大测试音量");
                }
            } else {
                play(rightFreqIndex, nextPlaydB, "right");
            }
        }
    }
    
    /**************** 种频率衰减参数 *********************/
    private final HashMap<Integer, Integer>
            F250_A_DB  = new HashMap<Integer, Integer>(19) {{
        // Each table maps a dB level (in 5 dB steps from 20) to the amplitude that play passes to
        // playWav for that frequency. Only the 250 Hz table goes up to 110; the others stop at
        // 100. Starting at 50 and moving by -10 or +5 within those limits keeps every level on a
        // key.
        put(20, 5);
        put(25, 20);
        put(30, 57);
        put(35, 98);
        put(40, 189);
        put(45, 318);
        put(50, 593);
        put(55, 1018);
        put(60, 1718);
        put(65, 2968);
        put(70, 5614);
        put(75, 9618);
        put(80, 16118);
        put(85, 12638);
        put(90, 23638);
        put(95, 24500);
        put(100, 32700);
        put(105, 32700);
        put(110, 32700);
    }},
            F500_A_DB  = new HashMap<Integer, Integer>(19) {{
                put(20, 8);
                put(25, 14);
                put(30, 24);
                put(35, 41);
                put(40, 74);
                put(45, 130);
                put(50, 228);
                put(55, 405);
                put(60, 710);
                put(65, 1247);
                put(70, 2177);
                put(75, 3757);
                put(80, 6707);
                put(85, 12007);
                put(90, 21057);
                put(95, 23500);
                put(100, 32700);
            }},
            F1000_A_DB = new HashMap<Integer, Integer>(19) {{
                put(20, 10);
                put(25, 17);
                put(30, 29);
                put(35, 51);
                put(40, 91);
                put(45, 160);
                put(50, 280);
                put(55, 500);
                put(60, 880);
                put(65, 1556);
                put(70, 2736);
                put(75, 4836);
                put(80, 8586);
                put(85, 15136);
                put(90, 27036);
                put(95, 32700);
                put(100, 32700);
            }},
    
            F1500_A_DB = new HashMap<Integer, Integer>(19) {{
                put(20,  9);
                put(25,  17);
                put(30,  30);
                put(35,  55);
                put(40,  95);
                put(45,  171);
                put(50,  301);
                put(55,  531);
                put(60,  946);
                put(65,  1674);
                put(70,  2985);
                put(75,  5265);
                put(80,  6696);
                put(85,  16594);
                put(90,  29685);
                put(95,  32700);
                put(100, 32700);
            }},
    
            F2000_A_DB = new HashMap<Integer, Integer>(19) {{
                put(20,  10);
                put(25,  16);
                put(30,  28);
                put(35,  50);
                put(40,  90);
                put(45,  154);
                put(50,  280);
                put(55,  484);
                put(60,  854);
                put(65,  1514);
                put(70,  2699);
                put(75,  4769);
                put(80,  8419);
                put(85,  15710);
                put(90,  28150);
                put(95,  32700);
                put(100, 32700);
            }},
    
            F2500_A_DB = new HashMap<Integer, Integer>(19) {{
                put(20,  10);
                put(25,  17);
                put(30,  28);
                put(35,  50);
                put(40,  90);
                put(45,  160);
                put(50,  280);
                put(55,  500);
                put(60,  890);
                put(65,  1580);
                put(70,  2795);
                put(75,  4955);
                put(80,  8815);
                put(85,  15815);
                put(90,  28815);
                put(95,  32700);
                put(100, 32700);
            }},
    
            F3000_A_DB = new HashMap<Integer, Integer>(19) {{
                put(20,  8);
                put(25,  12);
                put(30,  22);
                put(35,  37);
                put(40,  66);
                put(45,  116);
                put(50,  203);
                put(55,  366);
                put(60,  656);
                put(65,  1146);
                put(70,  2001);
                put(75,  3551);
                put(80,  6452);
                put(85,  11676);
                put(90,  20476);
                put(95,  32700);
                put(100, 32700);
            }},
    
            F4000_A_DB = new HashMap<Integer, Integer>(19) {{
                put(20,  14);
                put(25,  23);
                put(30,  41);
                put(35,  71);
                put(40,  126);
                put(45,  230);
                put(50,  400);
                put(55,  720);
                put(60,  1280);
                put(65,  2280);
                put(70,  4030);
                put(75,  7230);
                put(80,  12830);
                put(85,  23430);
                put(90,  26000);
                put(95,  32700);
                put(100, 32700);
            }};

    /**
     * Does nothing once freqIdx reaches 8. Otherwise it makes this frequency and level current, so
     * later Heard and Unheard presses start from them.
     */
    final void play(int freqIdx, int dB, String earType){
        if(freqIdx >= 8) {
            return;
        }
        curPlayFreq = FREQ[freqIdx];
        curPlaydB = dB;

        // The 250 Hz table is the fallback when curPlayFreq matches no case; every FREQ entry does
        // match one.
        HashMap< Integer, Integer > map = F250_A_DB;
        switch (curPlayFreq) {
            case 250:  map = F250_A_DB;  break;
            case 500:  map = F500_A_DB;  break;
            case 1000: map = F1000_A_DB; break;
            case 1500: map = F1500_A_DB; break;
            case 2000: map = F2000_A_DB; break;
            case 2500: map = F2500_A_DB; break;
            case 3000: map = F3000_A_DB; break;
            case 4000: map = F4000_A_DB; break;
        }
        // Unboxes the table entry, so dB must be one of the keys in the chosen table.
        final int amplitude = map.get(dB);

        // Stops any tone still playing before the new one starts. playWav runs on a new thread so
        // the UI thread keeps handling presses while the tone plays.
        audioHelper.stop();
        new Thread(){
            @Override
            public void run() {
                Log.d(TAG, String.format("index = %d, curPlayFreq=%d, db=%d, A=%d, earType=%s",
                        freqIdx, curPlayFreq, dB, amplitude, earType));
                audioHelper.playWav(amplitude, curPlayFreq, earType);
            }
        }.start();

        // Hides a reminder left over from the previous tone, then restarts the five-second wait.
        tvNotice.setVisibility(View.INVISIBLE);
        showNotice();
    }

    private boolean isHighlight = true;
    /**
     * Resets the timer shared with the flicker thread and starts that thread only when none is
     * running. A new tone therefore restarts the wait without starting another loop.
     */
    private void showNotice() {
        needFlicker = true;
        cntTime = 0;
        if(th == null) {
            th = new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "----> enter");
                    showNoticeRunnable = true;

                    while (showNoticeRunnable) {
                        CommonUtil.sleep(100);
                        if (!showNoticeRunnable)
                            break;
                        // For example, cntTime reaches 5000 after fifty sleeps and shows the first
                        // blink, then blinks again at 6000, 7000 and so on. Each blink switches
                        // between the two red shades, until play resets cntTime to 0.
                        cntTime += 100;
                        // 5秒后每秒闪烁一次提示
                        if (cntTime >= 5000 && (cntTime - 5000) % 1000 == 0) {
                            // View changes must run on the UI thread. needFlicker is checked
                            // there, so a blink that was queued after showNextBtn hides the notice
                            // instead of showing it.
                            runOnUiThread(() -> {
                                if (!needFlicker) {
                                    tvNotice.setVisibility(View.INVISIBLE);
                                    return;
                                }
                                tvNotice.setVisibility(View.VISIBLE);
                                tvNotice.setTextColor(isHighlight ? 0xffc71620 : 0xfff88c8c);
                                isHighlight = !isHighlight;
                            });
                        }
                    }
                    Log.d(TAG, "----> exit");
                    // Cleared when the loop ends, so the next showNotice after onPause starts a
                    // fresh thread.
                    th = null ;
                }
            };
            th.start();
        }
    }
}
