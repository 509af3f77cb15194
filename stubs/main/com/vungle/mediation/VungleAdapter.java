/* Stand-in for the Vungle mediation adapter (not served here): an ad service is not rebuilt. */
package com.vungle.mediation;

public class VungleAdapter {
}
