package com.selvono.xinao.dianfen.entity;

/**
 * An element of the user's frequently used functions ("userfuncs" of the login answer). It is
 * only cached; nothing reads its fields.
 */
public class UsageFunc {
}
