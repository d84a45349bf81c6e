// Stand-in for androidx.activity.result.ActivityResultLauncher (not on Maven Central): what
// ComponentActivity.registerForActivityResult hands out.
package androidx.activity.result

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
