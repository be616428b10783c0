package vchat.faceme;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * InetAddresses as a device answers: only an address literal is numeric. Robolectric's own answer
 * resolves the text as a host name, so "localhost" counts as numeric there and the OSS SDK then
 * addresses the upload endpoint as an IP.
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    @Implementation
    protected static boolean isNumericAddress(String address) {
        // Only dotted-quad text, or text of hex digits, dots and colons with at least one colon,
        // gets past here. So a host name such as "localhost" is false without any lookup.
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9A-Fa-f.:]*:[0-9A-Fa-f.:]*")) {
            return false;
        }
        try {
            // a literal is parsed, never looked up
            java.net.InetAddress.getByName(address);
            return true;
        } catch (java.net.UnknownHostException e) {
            return false;
        }
    }
}
