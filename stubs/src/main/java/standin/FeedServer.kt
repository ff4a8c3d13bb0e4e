// Stand-in for the portal's feed server (https://www.portal.example/feed/getMobileFeed/, the base
// that ApiFeed.FEED_LINK names). A plain local HTTP server (ResourceServer): GET <base><path>
// answers the JSON list of feed items kept for that path in resources standin/feeds/<path>.json,
// GET <base>thumbs/<file> serves a thumbnail, and anything else answers 404.
package standin

object FeedServer : ResourceServer("feeds", { path -> if (path.startsWith("thumbs/")) path else "$path.json" })
