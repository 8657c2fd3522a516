/*
 * Fixed lookup from a screen number to its navigation number and its parent screen number.
 */
package fr.alveren.pilot;

final class ScreenRoutes {
    static int navigation(int screen) {
        if(screen==14||screen==15||screen==16||screen==17||screen==18) return 2;
        if(screen==3||screen==5||screen==23) return 1;
        // Numbers outside the listed groups map to themselves below 6 and to 4 otherwise: 2 gives
        // 2, 7 gives 4.
        return screen>=6?4:screen;
    }
    static int parent(int screen) {
        if(screen==14||screen==15||screen==16||screen==17||screen==18) return 2;
        if(screen==23) return 1;
        if(screen==21||screen==22) return 13;
        if(screen==20) return 11;
        return 4;
    }
}
