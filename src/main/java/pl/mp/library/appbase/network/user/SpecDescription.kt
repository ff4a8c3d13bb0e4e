package pl.mp.library.appbase.network.user

data class SpecDescription(var id: Int, var name: String, var description: String? = null)
