/*
 * Declares an empty class with no members, state or behavior.
 */
package com.norvatra.cardionet.utils

class MyUtils
