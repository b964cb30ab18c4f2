/*
 * Exception subclass that passes its message straight to Exception.
 */
package com.github.elrarel.coupon

class NoEnoughInventoryException(message: String) : Exception(message)
