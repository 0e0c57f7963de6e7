package com.lorvifen.homework.network;

/**
 * A reply the server gave that the app cannot use.
 */
public class ServerException extends Exception {
}
