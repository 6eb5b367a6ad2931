// Stand-in for Google Play services' Task, which no reachable registry serves: only what the
// app calls. The stand-in's tasks are finished when made, with a result; a success listener runs
// at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T> internal constructor(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
