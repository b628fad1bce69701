/*
 * Interface with two int queries: getFixScrollPos, and a position chosen from the x and y
 * velocity.
 */
package com.melnorix.sdk.toolbox.recylerview;

public interface ISnappyLayoutManager {

    int getFixScrollPos();

    int getPositionForVelocity(int velocityX, int velocityY);
}
