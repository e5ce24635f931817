/*
 * Draws a countdown overlay in one of two forms: a circle in the top-right corner whose arc grows
 * as seconds pass, or a rounded box holding the seconds count and a fixed label. It reports the
 * end once through a listener. A Runnable re-posted every 300 ms compares elapsedRealtime against
 * startTimestamp and totalMillis, updates currentSecond and asks for a redraw; onDraw and
 * onMeasure only read currentSecond. Losing window focus saves the remaining time in the
 * countdown_pref SharedPreferences file. Regaining focus, or calling resumeManually, reads that
 * value back and restarts the loop with the remainder as the new total, while finishing or
 * resetting clears the file.
 */
package com.mitetix.adfit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * 광고 카운트다운 및 진행률 표시 뷰
 * - 원형 모드: 원형 진행바 + 카운트다운 숫자 표시
 * - 텍스트 모드: "N초 후 닫기" 텍스트 기반 표시
 * - 카운트다운 종료 시 콜백 호출
 */
public class CountdownProgressView extends View {
    public static final int MODE_CIRCLE = 0; // 원형 카운트다운 표시
    public static final int MODE_TEXT = 1;   // 텍스트 형식 표시

    private int totalSeconds = 5;
    /**
     * Set to totalSeconds by the constructor; the runnable overwrites it as soon as a tick
     * computes a different whole-second value.
     */
    private int currentSecond = 5;
    private int displayMode = MODE_CIRCLE;

    private Paint paintBackground; // 원형 배경 및 텍스트 박스 배경
    private Paint paintProgress;   // 원형 진행 아크
    private Paint paintText;       // 텍스트 표시용
    private RectF arcRect;         // 아크를 그릴 사각형

    /**
     * After a resume this holds only the remainder measured from the new startTimestamp, not the
     * original length.
     */
    private long totalMillis = -1;               // 전체 카운트다운 시간 (ms)
    private long remainingMillis = -1;           // 남은 시간 (ms)
    private long startTimestamp = -1;            // 카운트다운 시작 시각 (elapsedRealtime)
    private long pausedAtTimestamp = -1;         // 일시정지 시각
    private boolean isPaused = false;            // 일시정지 여부
    private boolean finishTriggered = false;     // 종료 이벤트 중복 방지 플래그

    // 카운트다운 종료 시 호출되는 콜백
    public interface OnCountdownFinishListener {
        /**
         * Receives displayMode, so a single listener can tell which form of the view finished.
         */
        void onFinish(int mode);
    }

    private OnCountdownFinishListener finishListener;

    /**
     * Adds one second to the requested length, so passing 5 gives totalSeconds 6 and a 6000 ms
     * countdown; init starts the refresh loop at once.
     */
    public CountdownProgressView(Context context, int displayMode, int totalSeconds) {
        super(context);
        this.displayMode = displayMode;
        this.totalSeconds = totalSeconds + 1; // 1초 여유를 추가
        this.currentSecond = this.totalSeconds;
        init();
    }

    // 뷰 초기화
    private void init() {
        paintBackground = new Paint();
        paintBackground.setColor(Color.parseColor("#80000000")); // 반투명 검정
        paintBackground.setAntiAlias(true);

        paintProgress = new Paint();
        paintProgress.setColor(Color.WHITE);
        paintProgress.setStyle(Paint.Style.STROKE);
        paintProgress.setStrokeWidth(10f);
        paintProgress.setAntiAlias(true);

        paintText = new Paint();
        paintText.setColor(Color.WHITE);
        // scaledDensity also carries the user's font-size setting, so the label grows with system
        // text scaling.
        paintText.setTextSize(spToPx(12f));              // 원형/텍스트 공통 12sp
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setAntiAlias(true);
        paintText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        arcRect = new RectF();

        totalMillis = totalSeconds * 1000L;
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the computed remaining
        // time.
        startTimestamp = SystemClock.elapsedRealtime();

        postDelayedInvalidateLoop();
    }

    // 일시정지 처리
    private void pauseCountdown() {
        // Already paused: the stored remainder stays, since time spent paused has not elapsed.
        if (isPaused) return;
        // Setting this flag is what halts the loop: the runnable checks it and stops re-posting
        // itself, with no removeCallbacks call.
        isPaused = true;
        pausedAtTimestamp = System.currentTimeMillis();
        // resumeManually later reads remaining_millis back; a stored value of zero or less makes
        // it finish instead of resume.
        remainingMillis = totalMillis - (SystemClock.elapsedRealtime() - startTimestamp);

        SharedPreferences prefs = getContext().getSharedPreferences("countdown_pref", Context.MODE_PRIVATE);
        prefs.edit()
                .putLong("remaining_millis", remainingMillis)
                .putLong("paused_at", pausedAtTimestamp)
                .apply(); // 상태 저장
    }

    // 일시정지 해제 후 카운트다운 재개
    private void resumeFrom(long remaining) {
        // Treats the stored remainder as a fresh total measured from now. Paused with 3200 ms
        // left, totalMillis becomes 3200 and currentSecond becomes ceil(3.2) = 4.
        totalMillis = remaining;
        startTimestamp = SystemClock.elapsedRealtime();
        isPaused = false;
        pausedAtTimestamp = -1;
        currentSecond = (int) Math.ceil(remaining / 1000.0f);
        postDelayedInvalidateLoop();
        invalidate();
    }

    // 카운트다운 종료 처리
    private void triggerFinishIfNeeded() {
        // The flag lets the finish path run once; the runnable and resumeManually also check it,
        // so neither restarts until resetCountdown clears it.
        if (!finishTriggered) {
            finishTriggered = true;
            isPaused = false;
            remainingMillis = 0;

            if (finishListener != null) {
                finishListener.onFinish(displayMode); // 종료 콜백 호출
            }

            SharedPreferences prefs = getContext().getSharedPreferences("countdown_pref", Context.MODE_PRIVATE);
            // Clearing the stored remainder stops a later focus gain from resuming a countdown
            // that already ended.
            prefs.edit().clear().apply(); // 저장 상태 초기화
            invalidate();
        }
    }

    // 300ms마다 갱신 루프 실행
    private void postDelayedInvalidateLoop() {
        // Removing first leaves only one pending tick, since resume, focus gain and reset can each
        // call this while a tick is already queued.
        removeCallbacks(invalidateRunnable);
        postDelayed(invalidateRunnable, 300);
    }

    // 주기적으로 진행률 갱신 및 종료 처리
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPaused && !finishTriggered) {
                long elapsed = SystemClock.elapsedRealtime() - startTimestamp;
                long remaining = totalMillis - elapsed;

                // The last half second counts as finished. With a 6000 ms total, finish fires on
                // the first tick at or after 5500 ms elapsed, so the loop never sets currentSecond
                // below 1.
                if (remaining <= 500) {
                    triggerFinishIfNeeded(); // 카운트다운 종료
                } else {
                    // Rounding up shows 3 for 2300 ms left, so each number stays until its whole
                    // second has passed.
                    int newSecond = (int) Math.ceil(remaining / 1000.0f);
                    if (newSecond != currentSecond) {
                        currentSecond = newSecond;
                    }
                    invalidate();
                    postDelayed(this, 300); // 다시 300ms 뒤 실행
                }
            }
        }
    };

    // dp → px 변환
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    // sp → px 변환
    private float spToPx(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    // 현재 남은 초 반환
    public int getCurrentSecond() {
        return currentSecond;
    }

    // 카운트다운 종료 콜백 설정
    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        this.finishListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            SharedPreferences prefs = getContext().getSharedPreferences("countdown_pref", Context.MODE_PRIVATE);
            // On focus gain a positive stored remainder resumes the countdown; otherwise a new
            // countdown starts only when startTimestamp is not positive.
            remainingMillis = prefs.getLong("remaining_millis", -1);
            pausedAtTimestamp = prefs.getLong("paused_at", -1);

            if (remainingMillis > 0) {
                // Forced true because resumeManually acts only on a paused, unfinished view.
                isPaused = true;
                resumeManually(); // 재개
            } else if (startTimestamp <= 0) {
                totalMillis = totalSeconds * 1000L;
                startTimestamp = SystemClock.elapsedRealtime();
                postDelayedInvalidateLoop();
            }
        } else {
            // A focus loss pauses a running countdown and overwrites the stored remainder.
            pauseCountdown(); // 포커스 잃으면 일시정지
        }
    }

    // 수동 일시정지 호출
    public void pauseManually() {
        pauseCountdown();
    }

    // 수동 일시정지 해제
    public void resumeManually() {
        if (isPaused && !finishTriggered) {
            SharedPreferences prefs = getContext().getSharedPreferences("countdown_pref", Context.MODE_PRIVATE);
            // Reads the remainder from preferences rather than the field, so it resumes from
            // whatever pauseCountdown last stored; a missing value (-1) ends the countdown.
            remainingMillis = prefs.getLong("remaining_millis", -1);
            pausedAtTimestamp = prefs.getLong("paused_at", -1);

            if (remainingMillis > 0) {
                resumeFrom(remainingMillis);
            } else {
                triggerFinishIfNeeded();
            }
        }
    }

    // 카운트다운 리셋
    public void resetCountdown(int newSeconds) {
        // Unlike the constructor, this adds no extra second. Because currentSecond equals
        // newSeconds, the arc restarts at 1/newSeconds of the circle.
        totalSeconds = newSeconds;
        currentSecond = newSeconds;
        totalMillis = newSeconds * 1000L;
        startTimestamp = SystemClock.elapsedRealtime();
        remainingMillis = -1;
        pausedAtTimestamp = -1;
        isPaused = false;
        finishTriggered = false;

        SharedPreferences prefs = getContext().getSharedPreferences("countdown_pref", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        removeCallbacks(invalidateRunnable);
        postDelayedInvalidateLoop();
        invalidate();
    }

    // 원형 또는 텍스트 UI 그리기
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float padding = dpToPx(4);

        if (displayMode == MODE_CIRCLE) {
            // === 원형 카운트다운 UI ===
            float yTopMargin = padding; // 상단 여백
            // The circle uses the shorter side and hugs the right and top edges; in the 40dp
            // square with 4dp padding the radius is 16dp.
            float radius = Math.min(width, height) / 2f - padding;
            float centerX = width - radius - padding;  // 오른쪽 정렬
            float centerY = yTopMargin + radius;       // 상단 기준 중심

            // 반투명 배경 원
            canvas.drawCircle(centerX, centerY, radius, paintBackground);

            // 프로그레스 아크 계산
            arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // Counts the current second as already begun: with totalSeconds 6 and currentSecond 4
            // this gives 3, and the arc spans 3/6 of 360 = 180 degrees, drawn counterclockwise
            // from the top.
            int elapsedSeconds = totalSeconds - currentSecond + 1;
            float progressAngle = (float) elapsedSeconds / totalSeconds * 360f;
            canvas.drawArc(arcRect, -90, -progressAngle, false, paintProgress); // 반시계방향으로 그림

            // 원형 숫자 중앙 정렬 보정
            float textY = centerY;
            Paint.FontMetrics fm = paintText.getFontMetrics();
            // Shifting by half of ascent plus descent puts the digits' vertical middle, not their
            // baseline, on centerY.
            textY -= (fm.ascent + fm.descent) / 2f;
            canvas.drawText(String.valueOf(currentSecond), centerX, textY, paintText);

        } else {
            // === 텍스트(사각) 카운트다운 UI ===
            String text = currentSecond + "\ucd08 \ud6c4 \ub2eb\uae30";
            float paddingX = dpToPx(20);
            float paddingY = dpToPx(10);

            float textWidth = paintText.measureText(text);
            Paint.FontMetrics fm = paintText.getFontMetrics();
            // Top-to-bottom covers the font's full extent, so the box fits any glyph of the label.
            float textHeight = fm.bottom - fm.top;

            float boxWidth = textWidth + paddingX * 2;
            float boxHeight = textHeight + paddingY * 2;

            // The box is anchored 5dp in from the right and top edges and grows leftward with the
            // text width.
            float boxRight = getWidth() - dpToPx(5);
            float boxTop = dpToPx(5);
            float boxLeft = boxRight - boxWidth;
            float boxBottom = boxTop + boxHeight;

            RectF rect = new RectF(boxLeft, boxTop, boxRight, boxBottom);
            float radius = dpToPx(18); // 텍스트 박스 모서리 반경
            canvas.drawRoundRect(rect, radius, radius, paintBackground);

            float textY = rect.centerY() - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, rect.centerX(), textY, paintText);
        }
    }

    // View 크기 설정
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (displayMode == MODE_TEXT) {
            // 텍스트 길이에 맞게 측정
            String text = currentSecond + "\ucd08 \ud6c4 \ub2eb\uae30";
            // The measured width uses 24dp side padding against 20dp in onDraw, so the view is 8dp
            // wider than the drawn box and the box starts 3dp from the left edge.
            float paddingX = dpToPx(24);
            float paddingY = dpToPx(10);
            float textWidth = paintText.measureText(text);
            Paint.FontMetrics fm = paintText.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            int width = (int) (textWidth + paddingX * 2);
            int height = (int) (textHeight + paddingY * 2 + dpToPx(4));
            setMeasuredDimension(width, height);
        } else {
            // 원형: 40dp 정사각형
            int size = (int) dpToPx(40);
            setMeasuredDimension(size, size);
        }
    }

    // 닫기 비활성화: 카운트다운 동안 터치 차단
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch while the countdown runs; once it has finished, or after
        // resetCountdown(0), default touch handling applies.
        return (currentSecond > 0 && !finishTriggered) || super.onTouchEvent(event);
    }
}
