/*
 * Carries the numeric id that PlayerManager needs to play a live channel.
 */
package com.example.unitv.models

data class LiveStream(val streamId: Int)
