/*
 * Pure string checks that decide whether an event state should sound a missile or drone alarm or
 * count as a missile all-clear, and that pick a notification title for an event type. Each method
 * only compares its arguments with fixed strings and keeps no state.
 */
package com.selrotor.app;

/** Small notification policy helpers. */
public final class ThreatPolicy {
    private ThreatPolicy() {}

    /**
     * An alarm needs allClear to be false. missileClear below needs it true.
     */
    public static boolean missileAlarm(String state, boolean allClear) {
        // Exact match only: missile-warning returns false, and so does missile-danger while
        // allClear is true.
        return !allClear && "missile-danger".equals(state);
    }

    public static boolean droneAlarm(String state, boolean allClear) {
        return !allClear && "uav-danger".equals(state);
    }

    public static boolean missileClear(String state, boolean allClear) {
        // Besides missile-cleared, the general states all-cleared and cleared also count, so one
        // all-clear event ends a missile alarm.
        return allClear && state != null
                && ("missile-cleared".equals(state) || "all-cleared".equals(state) || "cleared".equals(state));
    }

    /** Russian title for the alert type. */
    public static String title(String type, boolean allClear) {
        // A null type gets the generic title whatever allClear is.
        if (type == null) return "Оповещение";
        // Clear events, or any type when the flag is set, get a clear title by prefix.
        if (allClear || type.endsWith("-cleared") || "cleared".equals(type)) {
            // With allClear true, even missile-danger takes this branch and gets the missile clear
            // title.
            if (type.startsWith("missile-")) return "Отбой ракетной опасности";
            // Must stay before the uav- prefix test, which would otherwise catch
            // uav-fixation-cleared.
            if ("uav-fixation-cleared".equals(type)) return "Фиксация БПЛА снята";
            if (type.startsWith("uav-")) return "Отбой опасности по БПЛА";
            if (type.startsWith("airport-")) return "Ограничения аэропорта сняты";
            if (type.startsWith("air-defense-")) return "Работа ПВО завершена";
            if ("all-cleared".equals(type) || "cleared".equals(type)) return "Отбой всех опасностей";
        }
        // Reached for non-clear types and for clear types that no prefix above matched; for
        // example, allClear true with type info returns the info title, and unknown types get the
        // generic title.
        switch (type) {
            case "missile-danger": return "Ракетная опасность";
            case "missile-warning": return "Ракетное внимание";
            case "uav-danger": return "Опасность по БПЛА";
            case "uav-fixation": return "Фиксация БПЛА";
            case "uav-warning": return "Внимание по БПЛА";
            case "airport-close": return "Ограничения аэропорта";
            case "airport-open": return "Ограничения аэропорта сняты";
            case "air-defense-active": return "Работа ПВО";
            case "uav-destroyed": return "БПЛА уничтожен";
            case "info": return "Информация";
            default: return "Оповещение";
        }
    }
}
