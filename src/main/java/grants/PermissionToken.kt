package grants

/** Handed to a rationale or refusal handler: proceed() asks for the permissions again. */
class PermissionToken(private val onProceed: () -> Unit) {
    fun proceed() {
        onProceed()
    }
}
