// Stand-in for the banner server of the ad service (the address that remote config's app-config
// key gives as banners_url). A plain local HTTP server (ResourceServer), no ad network:
// GET <base><file> answers the file kept in resources standin/banners/<file> (the banner JSON that
// BannerApi asks for, and the banner images under images/); anything else answers 404.
package standin

object BannerServer : ResourceServer("banners", { path -> path })
