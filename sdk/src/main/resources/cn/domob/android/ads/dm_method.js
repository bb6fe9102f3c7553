// Methods an ad page may call. dmOpen runs an action url (such as "domob://download?url=...") or
// opens a web page: the SDK's web view catches the navigation and hands the url to the ad's click.
function dmOpen(url) {
	window.location.href = url;
}
