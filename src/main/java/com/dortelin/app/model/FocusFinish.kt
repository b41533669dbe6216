package com.dortelin.app.model

/** Tamamlanan odak oturumunun verisi. */
data class FocusFinish(
    val taskId: Long,
    val projectId: Long,
    val startAt: Long,
    val endAt: Long,
    val seconds: Int,
    val pauseNotes: List<String> = emptyList()   // oturum içi duraklama notları
)
