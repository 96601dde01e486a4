package com.igaworks.v2.core;

import android.os.SystemClock;

import com.igaworks.v2.core.event.model.EventModel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Singleton holding the current session and the pending end-of-session timer.
 */
public class SessionManager {
    private static SessionManager instance;
    private Timer timer;

    private int timeoutMillis = 60000;

    /**
     * -1 means not yet loaded from preferences, 0 means no background time recorded, and a
     * positive value is the recorded background time.
     */
    private static long lastBackgroundTime = -1;

    private SessionManager() { }
    public static synchronized SessionManager getInstance() {
        if(instance == null)
            instance = new SessionManager();

        return instance;
    }

    private Session session;

    public Session getSession() {
        return this.session;
    }

    private void clearSession() {
        this.session = null;
    }

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Resume 함수에서는 세션의 상태만을 변경한다.
     * */
    public SessionInfo resumeSession(long nowValue) {
        // A pending timer with a live session means the app came back within the timeout. The
        // timer is cancelled, the session kept, and neither newSession nor resumedSession is set.
        if(timer != null && session != null) {
            // 이미 내부 세션이 생성되어 있고,
            // 지정된 시간 범위 안에 Resume 되었기에, 종료 타이머만 지운다.
            cancelTimer();

            // 마지막 백그라운드 전환 시간 초기화
            AdBrixCore.getInstance().getPreferences().put("last_app_go_background_time", 0L);

            return new SessionManager.SessionInfo(false, false);

        } else {
            // 이 함수에서는 현재 세션 정보(객체) 생성만을 담당한다.

            SessionManager.SessionInfo resumeInfo = new SessionManager.SessionInfo(true, false);

            // Only the first resume reads the stored value; after that the in-memory field is
            // used.
            if(lastBackgroundTime == -1) {

                // 첫번째 resumeSession 호출: 저장된 백그라운드 전환 시간을 불러온다.

                lastBackgroundTime =  AdBrixCore.getInstance().getLong("last_app_go_background_time", 0L);
            }

            long lastCreatedTime = AdBrixCore.getInstance().getLong("lastSessionCreatedTime", 0L);
            // Counted as resumed only when both stamps exist and background time is after
            // creation. Example: created 1,000, background 61,000, now 70,000 gives
            // previousDuration 60,000 and pauseInterval 9,000. When now is not after background
            // time, pauseInterval falls back to timeoutMillis.
            long sessionLength = lastBackgroundTime - lastCreatedTime;

            resumeInfo.lastCreatedTime = lastCreatedTime; // 마지막 세션 생성 시간

            if (lastBackgroundTime > 0 && sessionLength > 0) {
                // lastSessionCreatedTime, last_app_go_background_time 이 둘다 정상적으로 기록된 경우에만 resumedSession으로 판단함

                resumeInfo.resumedSession = true;

                resumeInfo.previousDuration = sessionLength;
                long interval = nowValue - lastBackgroundTime;
                resumeInfo.pauseInterval = (interval > 0) ? interval : timeoutMillis;
            }

            // resume : 세션 종료 시간을 0으로 초기화
            setBackgroundTime(0);

            // 새로운 세션을 생성
            this.session = new Session();

            // 위에서 계산된 종료 시간과 Now와의 시간을 비교하여
            // Interval Time 값 또는 실제 Interval 값을 리턴
            return resumeInfo;
        }
    }

    /**
     * 1. 지정된 Timeout에 따라 End_Session 로그를 생성
     * 2. 세션 종료 시간을 기록한다
     * */
    public void startEndTimer(final long endTime) {
        // At most one end timer exists; a new background replaces the pending one.
        cancelTimer();

        timer = new Timer();

        // 타이머 예약 전에 백그라운드 전환 시간을 기록한다.
        setBackgroundTime(endTime);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the fired timer ends its thread; nulling it first makes a later
                    // resumeSession take the new-session path.
                    cancelTimer();

                    AdBrixCore.getInstance().getTaskQueue().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 세션이 있고 백그라운드 전환 시간이 기록되어 있으면 end_session 이벤트를 생성한다.
                                if (session != null && lastBackgroundTime > 0) {
                                    EventModel e = new EventModel(
                                            System.currentTimeMillis() + ":" + UUID.randomUUID().toString(), // logId (생성시간 + 랜덤문자열)
                                            AdBrixCore.getInstance().getActivity(),
                                            AdBrixCore.getInstance().getCampaign(),
                                            AdBrixCore.getInstance().getAd(),
                                            "abx",                                  // group
                                            "end_session",                          // eventName
                                            null,
                                            AdBrixCore.getInstance().getEventHistory().getLastFirstOpenId(),          // firstopen id
                                            AdBrixCore.getInstance().getEventHistory().getLastDeeplinkId(),          // last deeplink id
                                            AdBrixCore.getInstance().getEventHistory().getLastOpenId(),          // last open id
                                            session.getSessionId(),                  // sessionId
                                            (lastBackgroundTime - session.getCreatedTime()),               // session length
                                            0,                                       // session interval
                                            System.currentTimeMillis()                                 // eventtime (created time)
                                    );

                                    // getBackgroundDuration later subtracts this stored value from
                                    // elapsedRealtime.
                                    AdBrixCore.getInstance().getPreferences().put("last_session_end_time", lastBackgroundTime);

                                    // endTimer 호출 다시 실행되지 않도록 임시값 0을 전달
                                    setBackgroundTime(0);

                                    // Session 정리
                                    clearSession();

                                    AdBrixCore.getInstance().getEventHistory().recordLastEvent(e.logId, e.group, e.eventName);

                                    // 적재
                                    AdBrixCore.getInstance().addEvent(e, "abx");
                                }
                            } catch (Exception exception) {
                                // ignore
                            }
                        }
                    });
                }
            }, timeoutMillis);
    }

    private void setBackgroundTime(long lastBackgroundTime) {
        this.lastBackgroundTime = lastBackgroundTime;
        AdBrixCore.getInstance().getPreferences().put("last_app_go_background_time", lastBackgroundTime);
    }

    private void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public class Session {
        private String sessionId;
        private long createdTime;
        long endTime;

        private long startOffset = 0;
        private long lastResume = 0;

        public Session() {
            // TimeStampString:UUID
            sessionId = System.currentTimeMillis() + ":" + UUID.randomUUID().toString();

            // elapsedRealtime restarts at boot, so stored times from before a reboot can exceed
            // the current clock.
            createdTime = SystemClock.elapsedRealtime();
            endTime = -1;

            // 새로운 세션이 생기면, 생성된 SessionId를 업데이트
            AdBrixCore.getInstance().getPreferences().put("lastSessionId", sessionId);
            AdBrixCore.getInstance().getPreferences().put("lastSessionCreatedTime", createdTime);
        }

        public String getSessionId() {
            return sessionId;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        /**
         * 0 when no session end is stored; otherwise elapsed time since the stored end.
         */
        public long getBackgroundDuration() {
            long lastSessionEndTime = AdBrixCore.getInstance().getLong("last_session_end_time", 0L);
            if (lastSessionEndTime == 0) {
                return 0;
            } else {
                return SystemClock.elapsedRealtime() - lastSessionEndTime;
            }
        }

        public long getLastResume() { return lastResume; }

        public void setStartOffset(long _startOffset) { startOffset = _startOffset; }

        public void setLastResume(long _lastResume) { lastResume = _lastResume; }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * sessionId is read from preferences at construction. On the new-session path it is built
     * before the new Session, so it carries the previous session's id.
     */
    public class SessionInfo {
        public boolean newSession = false;
        public boolean resumedSession = false;

        public long previousDuration = 0;
        public long pauseInterval = 0;

        public long lastCreatedTime = 0;

        public String sessionId;
        public SessionInfo(boolean newSession, boolean resumedSession) {
            this.newSession = newSession;
            this.resumedSession = resumedSession;

            sessionId = AdBrixCore.getInstance().getPreferences().getString("lastSessionId");
        }
    }
}
