// Stand-in for the desktop notifications add-on's browser side: reports the browser's
// notification support and the user's permission, asks for permission, shows and hides
// notifications.
window.org_vaadin_desktopnotifications_DesktopNotifier = function() {
	var self = this;
	var shown = {};
	var supported = typeof window.Notification !== "undefined";

	function report() {
		var permission = supported ? window.Notification.permission : "denied";
		self.settingsChanged(supported, permission === "granted", supported && permission === "denied");
	}

	this.requestPermission = function() {
		if (!supported) {
			report();
			return;
		}
		var result = window.Notification.requestPermission(report);
		if (result && result.then) {
			result.then(report);
		}
	};

	this.show = function(id, iconKey, title, body) {
		if (!supported || window.Notification.permission !== "granted") {
			return;
		}
		var options = { body: body || "" };
		var icon = iconKey && self.getState().resources[iconKey];
		if (icon) {
			options.icon = self.translateVaadinUri(icon.uRL);
		}
		shown[id] = new window.Notification(title, options);
	};

	this.hide = function(id) {
		if (shown[id]) {
			shown[id].close();
			delete shown[id];
		}
	};

	report();
};
