/*
 * Holds one id, so its ordinal and msg.what are 0.
 */
package com.quabebex.p2pmaster;

/**
 * Message ids for timer handlers; a handler passes msg.what as the ordinal.
 */
enum HANDLER_ID
{
	ID_PROCESS_SEARCH_DEV,
}
