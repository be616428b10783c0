/* Stand-in for RongCloud IMLib 2.x @MessageTag (not served): names a MessageContent type on the wire
 * (value, e.g. "CALL") and its storage flag (bit 1 stored, bit 2 counted as unread, 16 status only). */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    String value();

    int flag() default 0;
}
