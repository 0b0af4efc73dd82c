package com.rennetro.app.ui.assistant

// Deletes the uploaded file (off the UI thread), then drops the record from both lists on the UI thread
internal fun TrainerFileUploadActivity.deleteRecordInBackground(record: TrainerFileRecord) {
    val result = repository.deleteUploadedFile(record.id)
    runOnUiThread {
        result.onSuccess {
            // Both lists drop every entry with this id, including duplicates, before applyFilter
            // runs.
            allRecords = allRecords.filter { it.id != record.id }.toMutableList()
            filteredRecords = filteredRecords.filter { it.id != record.id }
            applyFilter()
        }.onFailure { e ->
            showAlert("删除失败", e.message ?: "删除失败")
        }
    }
}
