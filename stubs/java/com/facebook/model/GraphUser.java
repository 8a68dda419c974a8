/*
 * Stand-in for the Facebook SDK's GraphUser: the signed-in Facebook user, never given here.
 */
package com.facebook.model;

/**
 * Declares none of the SDK's getters, such as getId and getName.
 */
public interface GraphUser {
}
