package com.beltatia.afk.energy.soccer.game.supernova.football.notifications;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int notification_icon = 0x7f0700b6;
    }
}
