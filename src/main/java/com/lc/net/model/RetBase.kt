/*
 * Open, empty base class that gives RetData and RetLineData one shared supertype.
 */
package com.lc.net.model

open class RetBase
