package com.rd.model;

/**
 * The tabs of the "me" page: own videos, shared videos, favourites, friends, followed users and
 * fans.
 */
public enum LocalMenu {
	VIDEOS, SHARED, COLLECT, FRIEND, IDOL, FANS
}
