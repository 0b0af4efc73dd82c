package com.rennetro.app.ui.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.databinding.ItemFriendChatIncomingFileBinding
import com.rennetro.app.databinding.ItemFriendChatOutgoingFileBinding
import com.rennetro.app.databinding.ItemFriendChatTimeBinding
import com.rennetro.app.databinding.ItemModelChatMessageIncomingBinding
import com.rennetro.app.databinding.ItemModelChatMessageOutgoingBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

class ModelChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val rows = mutableListOf<Row>()
    private var selfAvatar: android.graphics.Bitmap? = null
    private val messageUpdatePayload = Any()
    var onReplyLinkTap: ((String) -> Unit)? = null
    var onOutgoingTextLongPress: ((ModelChatMessage, View) -> Unit)? = null
    /** 文件消息点击回调，附带锚点 View。 */
    var onFileClick: ((ModelChatMessage, View) -> Unit)? = null
    var onCopyReply: ((ModelChatMessage) -> Unit)? = null
    var onSpeakReply: ((ModelChatMessage) -> Unit)? = null
    var onForwardReply: ((ModelChatMessage) -> Unit)? = null
    var onFavoriteReply: ((ModelChatMessage) -> Unit)? = null
    var onExportWordReply: ((ModelChatMessage) -> Unit)? = null
    var onExportPdfReply: ((ModelChatMessage) -> Unit)? = null
    var onVerifyLawReply: ((ModelChatMessage) -> Unit)? = null
    /** 回复中表格的复制回调，参数为消息与表格序号。 */
    var onCopyTableReply: ((msg: ModelChatMessage, tableIndex: Int) -> Unit)? = null

    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
        is Row.Time -> VIEW_TYPE_TIME
        else -> {
            val msg = (row as Row.Message).message
            when {
                // The file check comes before the role check, so a user file gets the outgoing
                // file layout. Any role other than "user" is shown as incoming.
                msg.msgType == "file" && msg.role == "user" -> VIEW_TYPE_OUTGOING_FILE
                msg.msgType == "file" -> VIEW_TYPE_INCOMING_FILE
                msg.role == "user" -> VIEW_TYPE_OUTGOING
                else -> VIEW_TYPE_INCOMING
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_TIME -> TimeViewHolder(ItemFriendChatTimeBinding.inflate(inflater, parent, false))
            // onReplyLinkTap is read once, when the holder is created. Setting it after holders
            // exist does not reach them.
            VIEW_TYPE_INCOMING -> IncomingViewHolder(ItemModelChatMessageIncomingBinding.inflate(inflater, parent, false), onReplyLinkTap)
            VIEW_TYPE_OUTGOING -> OutgoingViewHolder(ItemModelChatMessageOutgoingBinding.inflate(inflater, parent, false))
            VIEW_TYPE_OUTGOING_FILE -> OutgoingFileViewHolder(ItemFriendChatOutgoingFileBinding.inflate(inflater, parent, false))
            else -> IncomingFileViewHolder(ItemFriendChatIncomingFileBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (holder) {
            is TimeViewHolder -> holder.bind((row as Row.Time).text)
            is OutgoingViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, selfAvatar, onOutgoingTextLongPress)
            }
            is IncomingViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, onCopyReply, onSpeakReply, onForwardReply, onFavoriteReply, onExportWordReply, onExportPdfReply, onVerifyLawReply, onCopyTableReply)
            }
            is OutgoingFileViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, selfAvatar, onFileClick)
            }
            is IncomingFileViewHolder -> {
                val msg = (row as Row.Message).message
                holder.bind(msg, onFileClick)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only a call carrying messageUpdatePayload rebinds the message here. Time rows and other
        // payloads go to super, which does a full bind.
        if (payloads.contains(messageUpdatePayload)) {
            val row = rows[position]
            if (row is Row.Message) {
                when (holder) {
                    is OutgoingViewHolder ->
                        holder.bind(row.message, selfAvatar, onOutgoingTextLongPress)
                    is IncomingViewHolder ->
                        holder.bind(row.message, onCopyReply, onSpeakReply, onForwardReply, onFavoriteReply, onExportWordReply, onExportPdfReply, onVerifyLawReply, onCopyTableReply)
                    is OutgoingFileViewHolder ->
                        holder.bind(row.message, selfAvatar, onFileClick)
                    is IncomingFileViewHolder ->
                        holder.bind(row.message, onFileClick)
                    else -> onBindViewHolder(holder, position)
                }
                return
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private class TimeViewHolder(private val binding: ItemFriendChatTimeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(text: String) { binding.tvTime.text = text }
    }

    fun submitMessages(messages: List<ModelChatMessage>) {
        rows.clear()
        rows.addAll(buildRows(messages))
        // Replaces every row, including the time separators.
        notifyDataSetChanged()
    }

    /**
     * 原地替换列表项并 [notifyItemChanged]。
     * @return 更新位置；未找到返回 -1
     */
    fun updateMessage(message: ModelChatMessage): Int {
        // Matches the first message row with the same id. Time rows are skipped.
        val index = rows.indexOfFirst { it is Row.Message && it.message.id == message.id }
        if (index < 0) return -1
        rows[index] = Row.Message(message)
        notifyItemChanged(index, messageUpdatePayload)
        return index
    }

    /**
     * 原地更新消息；若当前可见则用 [onBindViewHolder] 直接重绑。
     */
    fun updateMessageInPlace(recyclerView: RecyclerView, message: ModelChatMessage): Int {
        val index = updateMessage(message)
        if (index < 0) return -1
        val holder = recyclerView.findViewHolderForAdapterPosition(index)
        if (holder != null) {
            // Rebinds a visible holder straight away instead of waiting for the next layout pass.
            // Off-screen rows are redrawn later by the notifyItemChanged in updateMessage.
            onBindViewHolder(holder, index, mutableListOf(messageUpdatePayload))
        }
        return index
    }

    override fun getItemCount(): Int = rows.size

    /** 更新自己的头像并刷新所有行。 */
    fun updateSelfAvatar(bitmap: android.graphics.Bitmap?) {
        selfAvatar = bitmap
        // Passes no payload, so every row is fully rebound, time rows included.
        notifyItemRangeChanged(0, rows.size)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Only incoming holders get released here.
        if (holder is IncomingViewHolder) holder.recycle()
        super.onViewRecycled(holder)
    }

    companion object {
        const val VIEW_TYPE_TIME = -1
        const val VIEW_TYPE_INCOMING = 0
        const val VIEW_TYPE_OUTGOING = 1
        const val VIEW_TYPE_INCOMING_FILE = 2
        const val VIEW_TYPE_OUTGOING_FILE = 3

        private val siteMap = listOf(
            Triple("flk.npc.gov.cn", "国家法律法规库", "⚖️"),
            Triple("court.gov.cn", "最高人民法院", "⚖️"),
            Triple("wenshu.court.gov.cn", "裁判文书网", "📜"),
            Triple("gongbao.court.gov.cn", "最高法公报", "📢"),
            Triple("spp.gov.cn", "最高人民检察院", "⚖️"),
            Triple("jcrb.com", "检察日报", "📰"),
            Triple("npc.gov.cn", "全国人大", "🏛️"),
            Triple("mps.gov.cn", "公安部", "👮"),
            Triple("nhc.gov.cn", "国家卫健委", "🏥"),
            Triple("samr.gov.cn", "市场监管总局", "🏢"),
            Triple("nmpa.gov.cn", "国家药监局", "💊"),
            Triple("natcm.gov.cn", "国家中医药局", "🌿"),
            Triple("nhsa.gov.cn", "国家医保局", "💳"),
            Triple("gov.cn", "政府网", "🇨🇳"),
            Triple("edu.cn", "教育网", "🎓"),
        )

        fun formatFileSize(bytes: Long): String {
            // Zero and negative sizes show as an empty string. Units are powers of 1024, so 1536
            // gives "1.5 KB" and 3 shl 20 gives "3.00 MB".
            if (bytes <= 0) return ""
            return when {
                bytes >= 1 shl 30 -> String.format(Locale.US, "%.2f GB", bytes.toDouble() / (1 shl 30))
                bytes >= 1 shl 20 -> String.format(Locale.US, "%.2f MB", bytes.toDouble() / (1 shl 20))
                bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes.toDouble() / 1024)
                else -> "$bytes B"
            }
        }

        private fun buildRows(messages: List<ModelChatMessage>): MutableList<Row> {
            val rows = mutableListOf<Row>()
            var lastTimeMillis: Long? = null
            for (m in messages) {
                val time = m.createdAt
                val last = lastTimeMillis
                // The gap is measured from the previous message, not the previous time row.
                // Messages at 10:00, 10:04 and 10:09 get time rows before 10:00 and 10:09, because
                // a gap of exactly 5 minutes counts. The first message always gets one. A message
                // older than the one before it gets none.
                if (last == null || time - last >= 5 * 60 * 1000L) {
                    rows.add(Row.Time(formatChatTime(time)))
                }
                rows.add(Row.Message(m))
                lastTimeMillis = time
            }
            return rows
        }

        fun formatChatTime(timeMillis: Long): String {
            // A negative timestamp is shown as the epoch.
            val time = timeMillis.coerceAtLeast(0)
            val date = Date(time)

            val nowCal = Calendar.getInstance(Locale.CHINA)
            val targetCal = Calendar.getInstance(Locale.CHINA).apply { this.time = date }

            val nowDay = startOfDay(nowCal)
            val targetDay = startOfDay(targetCal)
            // Both ends are cut to midnight first, so 23:59 yesterday gives a dayDiff of 1 even
            // when it is only minutes ago. A future time gives a negative value and falls through
            // to the year checks.
            val dayDiff = ((nowDay.timeInMillis - targetDay.timeInMillis) / (24 * 60 * 60 * 1000L)).toInt()

            return when {
                dayDiff == 0 -> format(date, "HH:mm")
                dayDiff == 1 -> "昨天 ${format(date, "HH:mm")}"
                dayDiff == 2 -> "前天 ${format(date, "HH:mm")}"
                dayDiff in 3..6 -> "${weekdayString(targetCal)} ${format(date, "HH:mm")}"
                nowCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR) ->
                    format(date, "M月d日 HH:mm")
                else ->
                    format(date, "yyyy年M月d日 HH:mm")
            }
        }

        fun format(date: Date, pattern: String): String =
            SimpleDateFormat(pattern, Locale.CHINA).format(date)

        /**
         * Works on a clone, so the caller's Calendar keeps its time of day.
         */
        fun startOfDay(calendar: Calendar): Calendar = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        fun weekdayString(calendar: Calendar): String = when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "星期一"
            Calendar.TUESDAY -> "星期二"
            Calendar.WEDNESDAY -> "星期三"
            Calendar.THURSDAY -> "星期四"
            Calendar.FRIDAY -> "星期五"
            Calendar.SATURDAY -> "星期六"
            Calendar.SUNDAY -> "星期日"
            else -> "星期"
        }

        /** 提取 <doc_content>…</doc_content> 之间的正文；缺失或为空时返回 null。 */
        fun extractDocContent(text: String): String? {
            // Both tags are matched without regard to case, using the first occurrence of each.
            // For "a<DOC_CONTENT> x </doc_content>" the result is "x".
            val start = text.indexOf("<doc_content>", ignoreCase = true)
            val end = text.indexOf("</doc_content>", ignoreCase = true)
            // Returns null when either tag is missing or the closing tag comes before the opening
            // one.
            if (start < 0 || end <= start) return null
            val content = text.substring(start + "<doc_content>".length, end).trim()
            return content.ifEmpty { null }
        }
    }
}
