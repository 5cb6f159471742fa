// Stand-in for the phone's media library (MediaStore's "media" content provider): images and videos
// are files in a folder, indexed as rows with the columns the app asks for. Items the app did not
// insert are another app's (the camera's): writing or deleting them needs all-files access or the
// user's consent, which whatever drives the app gives through [PhoneMediaStore.grantConsent] or
// [PhoneMediaStore.answer], as a user would in the phone's dialog.
package com.torterex.stubs.phone

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns as M
import androidx.exifinterface.media.ExifInterface
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment

class PhoneMediaStore : ContentProvider() {
    /** An item: the file [root]/[path][name]; [mine] when this app inserted it. */
    private class Row(val id: Long, val path: String, val name: String, val mime: String, val mine: Boolean, var pending: Boolean)

    /** A consent dialog the app raised; [allowed] is null until it is answered. */
    class Consent(val method: String, val uris: List<Uri>, val intent: PendingIntent) {
        @Volatile var allowed: Boolean? = null
    }

    lateinit var root: File
        private set
    private val rows = TreeMap<Long, Row>()
    private val granted = HashSet<Long>()
    private var nextId = 1L
    private var generation = 0L

    /** Every consent dialog the app raised, oldest first. */
    val consents: MutableList<Consent> = CopyOnWriteArrayList()

    /** When true the user allows each consent dialog as it is raised; else it waits for [answer]. */
    @Volatile var grantConsent = false

    override fun onCreate() = true

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        require(selection == null && sort == null) { "selections and sort orders are not served here" }
        val kind = kind(uri)
        val hits = if (uri.pathSegments.size > 3) listOfNotNull(row(uri))
        else rows.values.filter { kindOf(it.mime) == kind && !it.pending }
        val cols = projection ?: COLUMNS
        return MatrixCursor(cols).apply { hits.forEach { addRow(values(it, cols)) } }
    }

    override fun getType(uri: Uri): String? = synchronized(this) { row(uri)?.mime }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val kind = kind(uri)
        val wanted = values?.getAsString(M.DISPLAY_NAME) ?: "unnamed"
        val path = values?.getAsString(M.RELATIVE_PATH)?.trimEnd('/')?.plus('/')
            ?: if (kind == "video") "Movies/" else "Pictures/"
        // A taken name gets " (1)", " (2)", … before its extension, as on the phone.
        val base = wanted.substringBeforeLast('.')
        var name = wanted
        var n = 0
        while (File(root, path + name).exists()) name = "$base (${++n})${wanted.removePrefix(base)}"
        File(root, path).mkdirs()
        File(root, path + name).createNewFile()
        val mime = values?.getAsString(M.MIME_TYPE) ?: mimeOf(name) ?: "application/octet-stream"
        val row = Row(nextId++, path, name, mime, mine = true, pending = values?.getAsInteger(M.IS_PENDING) == 1)
        rows[row.id] = row
        return itemUri(row).also(::changed)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = writable(uri) ?: return 0
        for (key in values?.keySet().orEmpty()) when (key) {
            M.IS_PENDING -> row.pending = values!!.getAsInteger(key) == 1
            else -> throw IllegalArgumentException("$key is not updatable here")
        }
        changed(uri)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val row = writable(uri) ?: return 0
        remove(row)
        return 1
    }

    /** "r" reads; "w", "wt", "rw", "rwt" write and need access to the item. */
    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = (if (mode == "r") row(uri) else writable(uri)) ?: throw FileNotFoundException("no item $uri")
        if (mode != "r") changed(uri)
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode))
    }

    /** MediaStore.createWriteRequest / createDeleteRequest / getGeneration. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "get_generation" -> Bundle().apply { putLong(Intent.EXTRA_INDEX, synchronized(this@PhoneMediaStore) { generation }) }
        "create_write_request", "create_delete_request" -> {
            val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
            val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
            val dialog = Intent(ACTION_CONSENT).putExtra("method", method)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            val intent = PendingIntent.getActivity(context, consents.size, dialog, PendingIntent.FLAG_IMMUTABLE)
            val consent = Consent(method, uris, intent).also { consents += it }
            if (grantConsent) answer(consent, true)
            Bundle().apply { putParcelable("result", intent) }
        }
        else -> super.call(method, arg, extras)
    }

    /** The user's answer to [consent]: allowing a write request lets the app write those items,
     *  allowing a delete request deletes them. */
    @Synchronized
    fun answer(consent: Consent, allow: Boolean) {
        consent.allowed = allow
        if (!allow) return
        val hits = consent.uris.mapNotNull(::row)
        if (consent.method == "create_write_request") granted += hits.map { it.id } else hits.forEach(::remove)
    }

    /** Indexes the files under [root] not yet indexed (app-private Android/ aside) as the camera's. */
    @Synchronized
    fun scan() {
        root.walkTopDown().onEnter { it.relativeTo(root).path != "Android" }.filter { it.isFile }.forEach { f ->
            val path = f.parentFile!!.relativeTo(root).invariantSeparatorsPath.let { if (it.isEmpty()) it else "$it/" }
            val mime = mimeOf(f.name) ?: return@forEach
            if (rows.values.none { it.path == path && it.name == f.name }) {
                val row = Row(nextId++, path, f.name, mime, mine = false, pending = false)
                rows[row.id] = row
                changed(itemUri(row))
            }
        }
    }

    /** Puts [bytes] as [name] in the folder [album] (a relative path, e.g. "DCIM/Camera") and indexes it. */
    fun seed(album: String, name: String, bytes: ByteArray): Uri {
        File(root, album).apply { mkdirs() }.resolve(name).writeBytes(bytes)
        scan()
        val path = album.trimEnd('/') + "/"
        return synchronized(this) { itemUri(rows.values.first { it.path == path && it.name == name }) }
    }

    /** Seeds a real JPEG of [width]×[height] whose pixels depend on [name], with an EXIF
     *  date-taken of [takenAt] (ms) when given. */
    fun seedPicture(album: String, name: String, width: Int = 64, height: Int = 48, takenAt: Long? = null): Uri {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) {
            image.setRGB(x, y, (x * 255 / width shl 16) or (y * 255 / height shl 8) or (name.hashCode() and 0xff))
        }
        val file = File.createTempFile("seed", ".jpg")
        ImageIO.write(image, "jpg", file)
        if (takenAt != null) ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(takenAt)))
            saveAttributes()
        }
        return seed(album, name, file.readBytes()).also { file.delete() }
    }

    private fun values(row: Row, cols: Array<String>): Array<Any?> {
        val f = file(row)
        val exif by lazy { if (row.mime.startsWith("image/")) runCatching { ExifInterface(f) }.getOrNull() else null }
        return Array(cols.size) {
            when (cols[it]) {
                M._ID -> row.id
                M.DISPLAY_NAME -> row.name
                M.MIME_TYPE -> row.mime
                M.SIZE -> f.length()
                M.DATE_MODIFIED -> f.lastModified() / 1000
                M.DATE_TAKEN -> exif?.dateTimeOriginal
                M.BUCKET_ID -> "/storage/emulated/0/${row.path.trimEnd('/')}".lowercase().hashCode()
                M.BUCKET_DISPLAY_NAME -> row.path.trimEnd('/').substringAfterLast('/')
                M.RELATIVE_PATH -> row.path
                M.WIDTH -> exif?.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0) ?: 0
                M.HEIGHT -> exif?.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0) ?: 0
                M.IS_PENDING -> if (row.pending) 1 else 0
                else -> throw IllegalArgumentException("Invalid column ${cols[it]}")
            }
        }
    }

    /** "images" or "video" for content://media/<volume>/<kind>/media[/<id>]. */
    private fun kind(uri: Uri): String =
        uri.pathSegments.getOrNull(1)?.takeIf { it == "images" || it == "video" } ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun row(uri: Uri): Row? = uri.pathSegments.getOrNull(3)?.toLongOrNull()
        ?.let { rows[it] }?.takeIf { kindOf(it.mime) == kind(uri) }

    /** The item at [uri], after checking that the app may change it. */
    private fun writable(uri: Uri): Row? {
        val row = row(uri) ?: return null
        val allFiles = runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        if (!row.mine && row.id !in granted && !allFiles) throw SecurityException("${context?.packageName} has no access to $uri")
        return row
    }

    private fun remove(row: Row) {
        rows.remove(row.id)
        file(row).delete()
        changed(itemUri(row))
    }

    private fun changed(uri: Uri) {
        generation++
        context?.contentResolver?.notifyChange(uri, null)
    }

    private fun file(row: Row) = File(root, row.path + row.name)

    private fun kindOf(mime: String) = if (mime.startsWith("video/")) "video" else "images"

    private fun itemUri(row: Row) = ContentUris.withAppendedId(
        if (kindOf(row.mime) == "video") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        row.id,
    )

    companion object {
        /** The action of the consent dialog's intent; its extras hold "method" and the items (EXTRA_STREAM). */
        const val ACTION_CONSENT = "com.torterex.stubs.phone.CONSENT"
        private val COLUMNS = arrayOf(
            M._ID, M.DISPLAY_NAME, M.MIME_TYPE, M.SIZE, M.DATE_MODIFIED, M.DATE_TAKEN, M.BUCKET_ID,
            M.BUCKET_DISPLAY_NAME, M.RELATIVE_PATH, M.WIDTH, M.HEIGHT, M.IS_PENDING,
        )
        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "heic" to "image/heic", "heif" to "image/heif", "mp4" to "video/mp4",
            "3gp" to "video/3gpp", "webm" to "video/webm", "mkv" to "video/x-matroska", "mov" to "video/quicktime",
        )

        private fun mimeOf(name: String) = MIME[name.substringAfterLast('.', "").lowercase()]

        /** Replaces the "media" provider with a store over [root] (made if missing), indexing the
         *  files already there, and makes [root] the phone's primary external volume (Robolectric has
         *  none, so Environment.isExternalStorageManager() would throw). Call it inside the
         *  Robolectric sandbox, e.g. in a test's @Before. */
        fun install(root: File = Environment.getExternalStorageDirectory()): PhoneMediaStore {
            ShadowEnvironment.addExternalDir(root.apply { mkdirs() }.path)
            return Robolectric.setupContentProvider(PhoneMediaStore::class.java, MediaStore.AUTHORITY).apply {
                this.root = root
                scan()
            }
        }
    }
}
