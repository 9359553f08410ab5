/*
 * Holds one call record with caller, start time, audio link, AI verdict, summary and transcript
 * text.
 */
package com.fenravio.callshieldai

data class CallLog(
    val CallStartTime: String,
    val CallerPhone: String,
    val AudioUrl: String,
    val AiCallType: String,
    val AiSafetyLevel: String,
    val AiSummary: String,
    val Transcript: String,
    val ConvertStr: String
)
