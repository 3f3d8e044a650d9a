/*
 * Stand-in for the Umeng user-feedback SDK: an answer from the developers. With no feedback
 * server none ever comes, so sync always reports an empty list of these.
 */
package com.umeng.fb.model;

public class DevReply {
}
