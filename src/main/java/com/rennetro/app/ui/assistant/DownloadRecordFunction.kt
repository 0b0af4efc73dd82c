package com.rennetro.app.ui.assistant

// Adapter callback that downloads the tapped record
internal fun TrainerFileUploadActivity.downloadRecordHandler(): (TrainerFileRecord) -> Unit = this::downloadRecord
