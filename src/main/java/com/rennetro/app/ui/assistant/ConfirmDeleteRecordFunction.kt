package com.rennetro.app.ui.assistant

// Adapter callback that asks before deleting the tapped record
internal fun TrainerFileUploadActivity.confirmDeleteRecordHandler(): (TrainerFileRecord) -> Unit = this::confirmDeleteRecord
