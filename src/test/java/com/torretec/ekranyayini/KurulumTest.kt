/*
 * Checks a first launch with nothing stored. The launcher activity must be AnaEkran with the app
 * theme, must show the registration texts and must pre-fill the first text field with Build.MODEL.
 * It also checks that every generated R id resolves to a resource of the same type and name.
 */
package com.torretec.ekranyayini

import android.os.Build
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KurulumTest {

    @Test
    fun ilkAcilistaKayitEkraniGelir() {
        val ekran = uygulamayiAc()
        assertTrue(ekran is AnaEkran)
        assertEquals(R.style.Tema, ekran.packageManager.getActivityInfo(ekran.componentName, 0).themeResource)
        assertTrue(ekran.yazilar().containsAll(listOf("Ekran Yayını", "Tableti bağla", "Bağla")))
        assertEquals(Build.MODEL, ekran.gorunumler().filterIsInstance<EditText>().first().text.toString())
    }

    @Test
    fun rKimlikleriKaynaklaraCikar() {
        val res = RuntimeEnvironment.getApplication().resources
        for (tur in R::class.java.declaredClasses) for (alan in tur.declaredFields) {
            // getInt(null) reads the static field. An id with no resource makes getResourceName
            // throw.
            val ad = res.getResourceName(alan.getInt(null))
            assertEquals("com.torretec.ekranyayini:${tur.simpleName}/${alan.name}", ad)
        }
    }
}
