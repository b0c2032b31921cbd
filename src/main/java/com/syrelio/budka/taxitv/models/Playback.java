/*
 * Holds a playback setup made of a shuffleTime value and a list of view types, both fixed at
 * construction. ViewType pairs each layout with an integer code so codes can be mapped back to
 * enum values.
 */
package com.syrelio.budka.taxitv.models;

import java.util.List;

public class Playback {
    public enum ViewType {
        Unknown(0),
        FullScreen(1),
        SplitLeftSide(2),
        SplitRightSide(3),
        ;

        private ViewType(int code) {
            this.code = code;
        }

        public int getCode() { return code; }

        private final int code;

        /**
         * Scans the table for a matching code; any unmatched value, such as 7, returns Unknown
         * rather than null.
         */
        public static ViewType get(int viewCode) {
            for (ViewType viewType : allViewTypes) {
                if (viewType.code == viewCode) {
                    return viewType;
                }
            }
            return ViewType.Unknown;
        }

        private final static ViewType[] allViewTypes = new ViewType[] {
                ViewType.Unknown,
                ViewType.FullScreen,
                ViewType.SplitLeftSide,
                ViewType.SplitRightSide,
        };
    }

    public final int shuffleTime;
    public final List<ViewType> viewTypes;

    public Playback(int shuffleTime, List<ViewType> viewTypes) {
        this.shuffleTime = shuffleTime;
        this.viewTypes = viewTypes;
    }
}
