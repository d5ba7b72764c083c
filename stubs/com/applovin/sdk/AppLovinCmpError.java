// Stand-in for AppLovin MAX's CMP error: only the type; the stand-in's CMP service never fails.
package com.applovin.sdk;

public final class AppLovinCmpError {
}
