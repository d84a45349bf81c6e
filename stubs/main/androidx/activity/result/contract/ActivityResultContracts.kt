// Stand-in for androidx.activity.result.contract (not on Maven Central): names the contract that
// ComponentActivity.registerForActivityResult serves, asking for several permissions at once.
package androidx.activity.result.contract

object ActivityResultContracts {
    class RequestMultiplePermissions
}
