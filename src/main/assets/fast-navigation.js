// Injected into the site's pages: a pressed link to the same origin is prefetched once, so the
// next page starts sooner. Runs once per document, even when injected twice.
(function () {
  if (window.__meldenoFastNavigation) return;
  window.__meldenoFastNavigation = true;
  var prefetched = {};
  document.addEventListener('pointerdown', function (event) {
    var link = event.target.closest ? event.target.closest('a[href]') : null;
    if (!link || link.origin !== location.origin || prefetched[link.href]) return;
    prefetched[link.href] = true;
    var hint = document.createElement('link');
    hint.rel = 'prefetch';
    hint.href = link.href;
    (document.head || document.documentElement).appendChild(hint);
  }, true);
})();
