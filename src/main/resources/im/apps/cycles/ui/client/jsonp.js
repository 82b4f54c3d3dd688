// JSONP for the Cycles pages
var calls = 0;

// Loads url as a script with a fresh callback name; calls answer with its data, or failed.
function jsonp(url, answer, failed) {
  var name = 'cyclesAnswer' + (++calls);
  var script = document.createElement('script');
  window[name] = function (data) {
    delete window[name];
    answer(data);
  };
  script.onload = script.onerror = function () {
    script.remove();
    if (window[name]) {
      delete window[name];
      failed();
    }
  };
  script.src = url + (url.indexOf('?') < 0 ? '?' : '&') + 'callback=' + name;
  document.head.appendChild(script);
}
