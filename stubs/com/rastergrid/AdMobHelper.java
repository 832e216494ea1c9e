// Stand-in for the AdMob helper class of the engine's ad code, which is not in this project: the
// activity only names its type.
package com.rastergrid;

public class AdMobHelper {
}
