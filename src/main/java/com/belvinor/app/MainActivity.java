/*
 * Entry activity; the inherited bridge activity does all the work.
 */
package com.belvinor.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
