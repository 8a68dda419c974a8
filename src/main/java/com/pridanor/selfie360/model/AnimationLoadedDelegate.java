/*
 * Callback interface reporting when the first image and when the whole animation have loaded.
 */
package com.pridanor.selfie360.model;

public interface AnimationLoadedDelegate {
    public void firstImageLoaded();

    public void animationLoaded();
}
