/*
 * A category of the fish database; lists show its name.
 */
package com.fishes.lib.app.data

data class Category(val id: Int, val name: String) {
    override fun toString() = name
}
