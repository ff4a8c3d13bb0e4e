/*
 * Names a remote call plus optional string parameters, for example getSpecs.
 */
package pl.mp.library.appbase.network.user

data class CallRequest(var name: String = "", var params : Map<String, String>? = null) {

    companion object {
        const val CALL_GET_SPECS = "getSpecs"
    }
}
