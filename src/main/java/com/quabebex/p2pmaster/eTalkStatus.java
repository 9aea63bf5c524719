/*
 * Lists three talk states, None, Requesting and Speaking, so their ordinals run 0 to 2.
 */
package com.quabebex.p2pmaster;

enum eTalkStatus
{
	None,
	Requesting,
	Speaking,
}
