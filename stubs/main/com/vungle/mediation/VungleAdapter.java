package com.vungle.mediation;

/* Stand-in for the Vungle mediation adapter (not served here): an ad service is not rebuilt. */
public class VungleAdapter {
}
