/*
 * selsatec upload client, served by UpLoadServlet?method=js.
 * selsatecUpload(fileInput, {app, cx, cy, onProgress(progress), onDone(json)}) posts the chosen file
 * with a task id and asks method=info for its progress until the upload completes.
 */
(function (window) {
	var base = "${basePath}upload.do";
	window.selsatecUpload = function (input, options) {
		options = options || {};
		var task = "T" + new Date().getTime() + Math.floor(Math.random() * 1000);
		var query = "?task=" + task + "&app=" + encodeURIComponent(options.app || "attached")
			+ (options.cx ? "&cx=" + options.cx + "&cy=" + options.cy : "");
		var data = new FormData();
		data.append("file", input.files[0]);
		var xhr = new XMLHttpRequest();
		xhr.open("POST", base + query);
		xhr.onload = function () {
			clearInterval(timer);
			if (options.onDone) options.onDone(JSON.parse(xhr.responseText));
		};
		xhr.send(data);
		var timer = setInterval(function () {
			var info = new XMLHttpRequest();
			info.open("GET", base + "?method=info&callback=&task=" + task);
			info.onload = function () {
				var json = JSON.parse(info.responseText.replace(/^\(|\)$/g, ""));
				if (json.progress && options.onProgress) options.onProgress(json.progress);
				if (json.progress && json.progress.complete) clearInterval(timer);
			};
			info.send();
		}, 500);
		return task;
	};
})(window);
