// Stand-in for the CSSInject add-on's browser side: keeps one style element in the page's head
// whose text is the server-side styles.
window.org_vaadin_cssinject_CSSInject = function() {
	var style = document.createElement("style");
	style.type = "text/css";
	document.getElementsByTagName("head")[0].appendChild(style);

	this.onStateChange = function() {
		style.textContent = this.getState().styles || "";
	};

	this.onUnregister = function() {
		if (style.parentNode) {
			style.parentNode.removeChild(style);
		}
	};
};
