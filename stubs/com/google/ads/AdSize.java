// Stand-in for the legacy AdMob SDK's AdSize (com.google.ads): only passed through to custom events.
package com.google.ads;

public class AdSize {
}
