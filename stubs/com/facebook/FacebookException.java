// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookException): there is no Facebook here.
package com.facebook;

public class FacebookException extends RuntimeException {
}
