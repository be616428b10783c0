/* Stand-in for RongCloud IMLib 2.x MessageContent (not served): base of every message type; a type is
 * stored and delivered as encode()'s bytes and re-created through its byte[] constructor. */
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {
    public abstract byte[] encode();
}
