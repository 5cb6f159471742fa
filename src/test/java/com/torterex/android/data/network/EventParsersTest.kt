/*
 * Checks that the album and personal stream parsers turn an event name and its JSON data into a
 * typed event. They return null for bad JSON, non-object JSON, a missing or blank id, or an event
 * name they don't handle.
 */
package com.torterex.android.data.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EventParsersTest {
    @Test fun albumStreamEvents() {
        assertEquals(AlbumEvent.PhotoDeleted("p1"), AlbumEventParser.parse("photo.deleted", """{"id":"p1","album_id":"a"}"""))
        // Extra fields such as "x" don't stop the photo from parsing.
        assertEquals("p2", (AlbumEventParser.parse("photo.updated", """{"id":"p2","album_id":"a","x":1}""") as AlbumEvent.PhotoUpserted).photo.id)
        // Album deletion on this stream becomes the bare AlbumChanged, without the id.
        assertEquals(AlbumEvent.AlbumChanged, AlbumEventParser.parse("album.deleted", """{"id":"a"}"""))
        assertEquals(AlbumEvent.SocialChanged("p3"), AlbumEventParser.parse("comment.created", """{"photo_id":"p3"}"""))
        assertNull(AlbumEventParser.parse("photo.deleted", "not json"))
        assertNull(AlbumEventParser.parse("photo.created", "[1]"))
        assertNull(AlbumEventParser.parse("typing", "{}"))
    }

    @Test fun personalStreamEvents() {
        assertEquals("T", (PersonalEventParser.parse("album.created", """{"id":"a1","title":"T"}""") as PersonalEvent.AlbumUpserted).album.title)
        assertNull(PersonalEventParser.parse("album.updated", """{"title":"no id"}"""))
        // A numeric id comes back as text, 5 becoming "5".
        assertEquals(PersonalEvent.AlbumDeleted("5"), PersonalEventParser.parse("album.deleted", """{"id":5}"""))
        assertNull(PersonalEventParser.parse("album.deleted", """{"id":" "}"""))
        assertNull(PersonalEventParser.parse("album.created", "{"))
        assertNull(PersonalEventParser.parse("photo.created", """{"id":"p"}"""))
    }
}
