package com.norvatra.cardionet.network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The type List<T> for Gson, built from the element class at run time.
 */
class CustomList<T>(private val elementClass: Class<T>) : ParameterizedType {
    /**
     * For example, CustomList(Case::class.java) stands for List<Case>. The owner type is null
     * because List is top-level.
     */
    override fun getActualTypeArguments(): Array<Type> = arrayOf(elementClass)
    override fun getRawType(): Type = List::class.java
    override fun getOwnerType(): Type? = null
}
