/* Stand-in for libgame.so, the engine's C++ game, which is not in this project: an empty
 * library, so that the activity's System.loadLibrary("game") loads. */
