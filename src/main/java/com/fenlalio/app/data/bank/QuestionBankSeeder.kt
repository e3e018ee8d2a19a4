/*
 * Streams a bundled JSON question array into Room in batches while hashing the same bytes, then
 * compares that SHA-256 with the one kept in DataStore. seedIfNeeded drives the flow: parseIntoDb
 * reads each object through readQuestion and flushes batches through insertBatch, and the digest
 * is taken and stored only after parsing finishes.
 */
package com.fenlalio.app.data.bank

import android.content.Context
import android.util.JsonReader
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.withTransaction
import com.fenlalio.app.data.db.QuestionEntity
import com.fenlalio.app.data.db.QuizDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.InputStreamReader
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Loads questions.json from assets into Room and records the asset's SHA-256.
 * Reports [SeedResult.Unchanged] when the hash matches the one recorded before.
 *
 * Streams the JSON with [JsonReader] so a large file doesn't have to
 * materialize in memory at once.
 */
class QuestionBankSeeder(
    private val context: Context,
    private val db: QuizDatabase,
    private val dataStore: DataStore<Preferences>
) {

    companion object {
        private val BANK_HASH_KEY = stringPreferencesKey("bank_sha256")
        private const val BATCH_SIZE = 500
    }

    sealed interface SeedResult {
        data object Unchanged : SeedResult
        data object Seeded : SeedResult
    }

    /**
     * The inserts run before the hash comparison, so both results follow a full parse; the result
     * only reports whether the recorded hash differed, and if it did, stores the new one.
     */
    suspend fun seedIfNeeded(): SeedResult = withContext(Dispatchers.IO) {
        context.assets.open("questions.json").use { input ->
            val md = MessageDigest.getInstance("SHA-256")
            // Every byte the JSON reader pulls through this stream is fed into md, so hashing
            // needs no second pass over the asset.
            val digestStream = DigestInputStream(input, md)
            parseIntoDb(digestStream)
            // The digest is taken only after parsing has consumed the stream; taking it earlier
            // would hash just a prefix.
            val assetHash = md.digest().toHex()

            // On first run no value is stored, so previous is null, never equals the hex string,
            // and the result is Seeded.
            val previous = dataStore.data.first()[BANK_HASH_KEY]
            if (previous == assetHash) {
                return@withContext SeedResult.Unchanged
            }
            dataStore.edit { it[BANK_HASH_KEY] = assetHash }
            SeedResult.Seeded
        }
    }

    private suspend fun parseIntoDb(raw: InputStream) {
        val reader = JsonReader(InputStreamReader(raw, Charsets.UTF_8))
        reader.use {
            reader.beginArray()
            // With 1203 valid questions the inserts come in batches of 500, 500 and 203; rejected
            // records do not count toward a batch.
            var batch = ArrayList<QuestionEntity>(BATCH_SIZE)
            while (reader.hasNext()) {
                // readQuestion has consumed the whole object even when it returns null, so the
                // reader sits on the next array element.
                val q = readQuestion(reader) ?: continue
                batch.add(q)
                if (batch.size >= BATCH_SIZE) {
                    insertBatch(batch)
                    batch = ArrayList(BATCH_SIZE)
                }
            }
            if (batch.isNotEmpty()) insertBatch(batch)
            reader.endArray()
        }
    }

    private suspend fun insertBatch(batch: List<QuestionEntity>) {
        // Each batch commits in its own transaction, so a failure partway through the file leaves
        // earlier batches stored.
        db.withTransaction { db.quizDao().insertQuestions(batch) }
    }

    /**
     * Unknown keys are skipped so the reader stays aligned; missing fields keep their defaults,
     * and the check below rejects those that matter.
     */
    private fun readQuestion(reader: JsonReader): QuestionEntity? {
        var id = ""
        var category = ""
        // Records without a difficulty field are stored as medium.
        var difficulty = "medium"
        var question = ""
        val choices = ArrayList<String>()
        var correctIndex = -1
        var source = ""
        val tags = ArrayList<String>()

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> id = reader.nextString()
                "category" -> category = reader.nextString()
                "difficulty" -> difficulty = reader.nextString()
                "question" -> question = reader.nextString()
                "choices" -> {
                    reader.beginArray()
                    while (reader.hasNext()) choices.add(reader.nextString())
                    reader.endArray()
                }
                "correctIndex" -> correctIndex = reader.nextInt()
                "source" -> source = reader.nextString()
                "tags" -> {
                    reader.beginArray()
                    while (reader.hasNext()) tags.add(reader.nextString())
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // Only complete four-choice questions with a valid answer index are kept.
        if (id.isEmpty() || question.isEmpty() || choices.size != 4 || correctIndex !in 0..3) return null
        return QuestionEntity(
            id,
            question,
            choices,
            correctIndex,
            category,
            difficulty,
            tags,
            source
        )
    }
}

/**
 * Formats each byte as two lowercase hex digits, so a 32-byte SHA-256 digest becomes a
 * 64-character string.
 */
private fun ByteArray.toHex(): String = joinToString("") {
    "%02x".format(it)
}
