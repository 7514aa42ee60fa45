/* Stand-in for the ad SDK's request: the placeholder banner needs nothing from it. */
package com.google.ads;

public class AdRequest {
}
