package com.welrevio.desktop.viewmodel

import com.welrevio.core.api.ApiErrors
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlide
import com.welrevio.core.model.SpecialSlides
import com.welrevio.core.repository.HimnosRepository
import com.welrevio.core.search.HimnoSearchIndex
import com.welrevio.core.storage.CelestePaths
import com.welrevio.desktop.data.DesktopPreferences
import com.welrevio.desktop.display.DesktopDisplayManager
import com.welrevio.desktop.display.DisplayDevice
import com.welrevio.desktop.projection.ProjectionSlide
import com.welrevio.desktop.projection.ProjectionSourceMode
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel principal de la aplicación Celeste Desktop.
 * Centraliza la gestión de estado de navegación, himnos, filtros,
 * diapositivas de culto, fondos de portada, configuración de proyección,
 * proyección en múltiples pantallas y generación de presentaciones (.pptx).
 *
 * Los datos de himnos y del culto los publica el [repository]; aquí vive el
 * estado de la UI y los lanzamientos de trabajo suspendible, que corren en un
 * [CoroutineScope] propio que se cancela en [onClose].
 */
class DesktopViewModel(
    val repository: HimnosRepository = HimnosRepository(),
    internal val preferences: DesktopPreferences = DesktopPreferences.create(),
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings or the whole scope.
     * mainDispatcher is a constructor parameter so another dispatcher can be passed in, and every
     * state write from a launch runs on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    /** True si Celeste corre en modo portable. */
    val isPortableMode: Boolean = CelestePaths.isPortable

    // Estado de la UI
    private val _currentTab = MutableStateFlow(DesktopNavTab.HIMNARIO)
    val currentTab: StateFlow<DesktopNavTab> = _currentTab.asStateFlow()

    private val _filterMode = MutableStateFlow(HimnoFilterMode.TODOS)
    val filterMode: StateFlow<HimnoFilterMode> = _filterMode.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** Incrementa cada vez que se pide enfocar la búsqueda. */
    private val _focusSearchTrigger = MutableStateFlow(0)
    val focusSearchTrigger: StateFlow<Int> = _focusSearchTrigger.asStateFlow()

    internal val _selectedHimno = MutableStateFlow<Himno?>(null)
    val selectedHimno: StateFlow<Himno?> = _selectedHimno.asStateFlow()

    // Preferencias persistidas entre sesiones.
    private val _fontSize = MutableStateFlow(preferences.fontSize)
    val fontSize: StateFlow<Float> = _fontSize.asStateFlow()

    private val _isAlignCenter = MutableStateFlow(preferences.alignCenter)
    val isAlignCenter: StateFlow<Boolean> = _isAlignCenter.asStateFlow()

    /**
     * A preference never saved (null) starts in dark mode.
     */
    private val _isDarkMode = MutableStateFlow(preferences.darkMode ?: true)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    private val _aspectRatio16x9 = MutableStateFlow(preferences.aspectRatio16x9)
    val aspectRatio16x9: StateFlow<Boolean> = _aspectRatio16x9.asStateFlow()

    // Modo proyección in-shell
    private val _isFullscreen = MutableStateFlow(false)
    val isFullscreen: StateFlow<Boolean> = _isFullscreen.asStateFlow()

    private val _fullscreenPageIndex = MutableStateFlow(0)
    val fullscreenPageIndex: StateFlow<Int> = _fullscreenPageIndex.asStateFlow()

    // Generación de PPTX
    private val _generationState = MutableStateFlow<GenerationState>(GenerationState.Idle)
    val generationState: StateFlow<GenerationState> = _generationState.asStateFlow()

    /** Avisos al usuario, con acción opcional (p. ej. deshacer). */
    private val _userNotice = MutableStateFlow<UserNotice?>(null)
    val userNotice: StateFlow<UserNotice?> = _userNotice.asStateFlow()
    /**
     * Each notice gets its own id, so two notices with the same text are still different values.
     * incrementAndGet means the first id handed out is 2.
     */
    private val noticeIdGen = AtomicLong(1)

    /** Diálogo flotante de atajos de teclado. */
    private val _showShortcutsDialog = MutableStateFlow(false)
    val showShortcutsDialog: StateFlow<Boolean> = _showShortcutsDialog.asStateFlow()

    // --- Múltiples Monitores & Proyección ---
    /** Gestor de pantallas — detecta monitores disponibles. */
    val displayManager = DesktopDisplayManager()

    /** Lista de pantallas accesibles, se refresca al iniciar la proyección. */
    private val _availableDisplays = MutableStateFlow<List<DisplayDevice>>(emptyList())
    val availableDisplays: StateFlow<List<DisplayDevice>> = _availableDisplays.asStateFlow()

    /** Pantalla seleccionada como destino para el público. */
    private val _selectedDisplay = MutableStateFlow<DisplayDevice?>(null)
    val selectedDisplay: StateFlow<DisplayDevice?> = _selectedDisplay.asStateFlow()

    /** Modo presentación activo. */
    private val _isPresenterModeActive = MutableStateFlow(false)
    val isPresenterModeActive: StateFlow<Boolean> = _isPresenterModeActive.asStateFlow()

    /** Proyección en ventana aparte (monitor secundario); false = pantalla completa intra-app. */
    private val _isExternalWindowActive = MutableStateFlow(false)
    val isExternalWindowActive: StateFlow<Boolean> = _isExternalWindowActive.asStateFlow()

    /** Blackout: pantalla de proyección en negro. */
    private val _isBlackout = MutableStateFlow(false)
    val isBlackout: StateFlow<Boolean> = _isBlackout.asStateFlow()

    /** Diapositivas de la tanda en proyección (himno o culto completo). */
    private val _projectionSlides = MutableStateFlow<List<ProjectionSlide>>(emptyList())
    val projectionSlides: StateFlow<List<ProjectionSlide>> = _projectionSlides.asStateFlow()

    /** Índice de la diapositiva actual en la tanda de proyección. */
    private val _currentSlideIndex = MutableStateFlow(0)
    val currentSlideIndex: StateFlow<Int> = _currentSlideIndex.asStateFlow()

    /** Qué modo se proyectó por última vez. */
    private val _projectionSourceMode = MutableStateFlow(ProjectionSourceMode.HIMNO_INDIVIDUAL)
    val projectionSourceMode: StateFlow<ProjectionSourceMode> = _projectionSourceMode.asStateFlow()

    // Estados derivados del repositorio
    /**
     * Eager sharing keeps the count current without subscribers; it reads 0 until the repository
     * emits.
     */
    val totalHimnosCount: StateFlow<Int> = repository.himnos
        .map { it.size }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    val favoritosCount: StateFlow<Int> = repository.favoritosIds
        .map { it.size }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * The search index is rebuilt on Dispatchers.Default each time the catalog emits, keeping the
     * main dispatcher free while it builds.
     */
    private val searchIndexFlow = repository.himnos
        .map { all ->
        withContext(Dispatchers.Default) {
            HimnoSearchIndex.build(all)
        }
    }

    /**
     * combine emits only after every source has a value, so this list stays empty until the first
     * index is built. Ids come out in the order the index returns them.
     * Results are recomputed whenever the index, the query, the filter or the favourites change.
     * Eager sharing starts this at construction, with an empty list until the first catalog
     * emission.
     */
    val filteredHimnos: StateFlow<List<HimnoDisplayItem>> = combine(
        searchIndexFlow,
        _searchQuery,
        _filterMode,
        repository.favoritosIds
    ) { index, query, mode, favoritos ->
        HimnoFilter()(index, query, mode, favoritos)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Espejo del repositorio
    val listaCulto: StateFlow<List<LiturgiaItem>> = repository.listaCulto

    /**
     * These are the repository's own flows exposed unchanged, not copies with separate state.
     */
    val isLoadingHimnos: StateFlow<Boolean> = repository.isLoading
    val loadError: StateFlow<String?> = repository.error
    val isReady: StateFlow<Boolean> = repository.isReady
    val lastUpdatedMillis: StateFlow<Long> = repository.lastUpdatedMillis

    /** Cantidad de imágenes guardadas en la caché local. */
    val cachedImageCount: StateFlow<Int> = repository.cachedImageCount

    private val _includePortadaInProjection = MutableStateFlow(preferences.includePortadaInProjection)
    val includePortadaInProjection: StateFlow<Boolean> = _includePortadaInProjection.asStateFlow()

    /** Estado de la descarga masiva de fondos para modo offline. */
    private val _offlineSyncState = MutableStateFlow<OfflineSyncState>(OfflineSyncState.Idle)
    val offlineSyncState: StateFlow<OfflineSyncState> = _offlineSyncState.asStateFlow()
    private var offlineSyncJob: Job? = null

    // ── Portadas ──────────────────────────────────────────────────────────────
    private val _selectedPortada = MutableStateFlow(preferences.selectedPortadaId)
    val selectedPortada: StateFlow<String?> = _selectedPortada.asStateFlow()

    private val _selectedPortadaThumbnail = MutableStateFlow(preferences.selectedPortadaThumbnail)
    val selectedPortadaThumbnail: StateFlow<String?> = _selectedPortadaThumbnail.asStateFlow()

    // ── Fondos por sección ─────────────────────────────────────────────────────

    /** Recursos disponibles indexados por sección (código o categoría). */
    private val _recursosDiapositivas =
        MutableStateFlow<Map<String, List<RecursoDiapositivaItem>>>(emptyMap())
    val recursosDiapositivas: StateFlow<Map<String, List<RecursoDiapositivaItem>>> =
        _recursosDiapositivas.asStateFlow()

    /** Claves de fondos que están cargándose contra la API en este momento. */
    private val _recursosLoadingKeys = MutableStateFlow<Set<String>>(emptySet())
    val recursosLoadingKeys: StateFlow<Set<String>> = _recursosLoadingKeys.asStateFlow()

    /** Motivo de carga fallida por sección. */
    private val _recursosErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val recursosErrors: StateFlow<Map<String, String>> = _recursosErrors.asStateFlow()

    /** Trabajos de carga en vuelo por sección (se cancelan al relanzar la misma sección). */
    private val recursosJobs = mutableMapOf<String, Job>()
    private var generationJob: Job? = null

    init {
        scope.launch {
            // Auto-seleccionar el último himno guardado (o el primero) si no hay uno seleccionado
            // Restores the last viewed himno only while nothing is selected and the catalog is
            // non-empty; later emissions never override a user choice. An unknown lastId falls
            // back to the first himno.
            repository.himnos.collect(SelectedHimnoCollector(this@DesktopViewModel))
        }
        // Cuando el repositorio está listo, aplicar los fondos en caché y
        // asegurar las imágenes de los fondos seleccionados.
        scope.launch {
            // Waits for the first true only, so cache hydration runs once per ViewModel.
            repository.isReady.filter { it }.first()
            hydrateRecursosFromCache()
            ensureSelectedImagesCached()
        }
        // Detección inicial de pantallas
        refreshDisplays()
    }

    /** Ruta del directorio de almacenamiento del repositorio. */
    fun getStoragePath(): String = repository.storageDirectory.absolutePath

    fun requestSearchFocus() {
        // A counter is used because StateFlow ignores assigning an equal value. Each request
        // yields a new number, so a repeated request still reaches collectors.
        _focusSearchTrigger.value = _focusSearchTrigger.value + 1
    }

    // ── Acciones: navegación ──────────────────────────────────────────────────
    fun selectTab(tab: DesktopNavTab) {
        _currentTab.value = tab
    }

    fun setFilterMode(mode: HimnoFilterMode) {
        _filterMode.value = mode
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    fun selectHimno(himno: Himno) {
        _selectedHimno.value = himno
        // A newly selected himno always opens at its first page.
        // Changing himno restarts the in-shell view at its first page. The id is persisted so the
        // next launch can preselect it.
        _fullscreenPageIndex.value = 0
        preferences.lastHimnoId = himno.id
    }

    fun selectHimnoById(id: Int) {
        repository.himnos.value.find { it.id == id }?.let(::selectHimno)
    }

    fun toggleDarkMode() {
        val next = !_isDarkMode.value
        _isDarkMode.value = next
        preferences.darkMode = next
    }

    fun zoomIn() {
        val current = _fontSize.value
        // The limit is checked before the step, so the value can pass it by up to 2. From the
        // default 19, eleven steps reach 39, which is below 40, and one more gives 41. zoomOut
        // likewise goes from 15 to 13.
        if (current < DesktopPreferences.MAX_FONT_SIZE) {
            val next = current + 2f
            _fontSize.value = next
            preferences.fontSize = next
        }
    }

    fun zoomOut() {
        val current = _fontSize.value
        if (current > DesktopPreferences.MIN_FONT_SIZE) {
            val next = current - 2f
            _fontSize.value = next
            preferences.fontSize = next
        }
    }

    fun resetZoom() {
        // 19 is the size restored by reset.
        // The reset is persisted, so the default size also survives a restart.
        _fontSize.value = DesktopPreferences.DEFAULT_FONT_SIZE
        preferences.fontSize = DesktopPreferences.DEFAULT_FONT_SIZE
    }

    fun toggleTextAlignment() {
        val next = !_isAlignCenter.value
        _isAlignCenter.value = next
        preferences.alignCenter = next
    }

    fun setAspectRatio16x9(is16x9: Boolean) {
        // An unchanged value is not written to preferences again.
        if (_aspectRatio16x9.value == is16x9) return
        _aspectRatio16x9.value = is16x9
        preferences.aspectRatio16x9 = is16x9
    }

    // --- Múltiples Monitores & Proyección ---

    /** Actualiza la lista de pantallas disponibles y el display por defecto. */
    fun refreshDisplays() {
        val displays = displayManager.getAvailableDisplays()
        _availableDisplays.value = displays
        // Prefers the secondary display, then the first available one; null when no display is
        // reported.
        // A secondary display is preferred, otherwise the first one. Projection starts call this
        // method, so any manual choice made with selectDisplay is overwritten then.
        _selectedDisplay.value = displayManager.getSecondaryDisplay() ?: displays.firstOrNull()
    }

    /** Cambia manualmente la pantalla destino para la ventana del público. */
    fun selectDisplay(device: DisplayDevice) {
        _selectedDisplay.value = device
    }

    /** Proyecta un himno suelto. */
    fun startHimnoProjection(himno: Himno? = _selectedHimno.value) {
        // The default argument is read at call time. The second fallback covers an explicit null,
        // and with no himno at all nothing starts.
        val target = himno ?: _selectedHimno.value ?: return
        val slides = ProjectionSlide.fromHimno(target)
        _projectionSlides.value = slides
        _currentSlideIndex.value = 0
        // fullscreenPageIndex is kept equal to currentSlideIndex by every navigation method, so
        // the in-shell view and the presenter view show the same slide.
        _fullscreenPageIndex.value = 0
        _isBlackout.value = false
        _projectionSourceMode.value = ProjectionSourceMode.HIMNO_INDIVIDUAL
        _isPresenterModeActive.value = true
        refreshDisplays()
        // Displays are refreshed first so a monitor connected since launch is used. A secondary
        // display gets the external window; otherwise the in-app fullscreen is used.
        if (displayManager.hasSecondaryDisplay()) {
            _isExternalWindowActive.value = true
        } else {
            _isFullscreen.value = true
        }
    }

    /**
     * Proyecta la liturgia completa como secuencia:
     * Portada → himnos/especiales en el orden del culto.
     */
    fun startCultoProjection(startIndex: Int = 0) {
        val items = listaCulto.value
        if (items.isEmpty()) {
            showNotice("Agrega al menos un himno o diapositiva al orden del culto para proyectar.")
            return
        }
        // Applies cached backgrounds before building so slides already resolve their images
        // without network.
        hydrateRecursosFromCache()
        val slides = buildCultoProjectionSlides(items)
        _projectionSlides.value = slides
        // Clamps the start, so startIndex 7 with 5 slides gives 4, and an empty list gives 0.
        // The upper bound is clamped to at least 0 because coerceIn(0, -1) throws when the culto
        // produces no slides. For example, with 12 slides a startIndex of 20 becomes 11, and with
        // 0 slides it becomes 0.
        _currentSlideIndex.value = startIndex.coerceIn(0, maxOf(0, slides.size - 1))
        _fullscreenPageIndex.value = _currentSlideIndex.value
        _isBlackout.value = false
        _projectionSourceMode.value = ProjectionSourceMode.CULTO_COMPLETO
        _isPresenterModeActive.value = true
        refreshDisplays()
        if (displayManager.hasSecondaryDisplay()) {
            _isExternalWindowActive.value = true
        } else {
            _isFullscreen.value = true
        }
        // Image caching runs after projection has started, so it does not delay showing slides.
        scope.launch { ensureSelectedImagesCached() }
    }

    private fun buildCultoProjectionSlides(items: List<LiturgiaItem>): List<ProjectionSlide> =
        ProjectionSlide.fromCulto(
            items = items,
            portadaId = _selectedPortada.value,
            includePortada = _includePortadaInProjection.value,
            resolvePortadaUrl = { id -> resolveSlideFullUrl(SlideResourceSpecs.PORTADA.cacheKey, id) },
            resolveSpecialUrl = { slideId, fondoId ->
                resolveSlideFullUrl(slideId.toString(), fondoId)
            }
        )

    /**
     * Resuelve la URL completa de un fondo por su id, buscando en los recursos
     * cargados o, si no hay, en la caché del repositorio.
     */
    private fun resolveSlideFullUrl(cacheKey: String, fondoId: String?): String? {
        // A null, empty or whitespace-only id resolves to no URL.
        val id = fondoId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Resources loaded in this session win over the repository cache. An unknown cacheKey ends
        // as an empty list and therefore null.
        val recursos = _recursosDiapositivas.value[cacheKey]
            ?: SlideResourceSpecs.ALL
                .find { it.cacheKey == cacheKey }
                ?.let { repository.recursosEnCache(it.codigo, it.categoria) }
            ?: emptyList()
        return SlideResourceSpecs.findRecurso(recursos, id)?.effectiveFullUrl
    }

    /**
     * Reconstruye la tanda de culto si se está proyectando/preview del culto,
     * preservando la diapositiva actual (portada → portada, especial → especial
     * por id) para que un cambio de fondo mientras se proyecta no salte de slide.
     */
    private fun rebuildCultoProjectionSlidesIfActive() {
        // Rebuilds only while something is being shown and the last projection was the whole
        // culto; himno projection is left alone. If the list became empty there is nothing to
        // show, so projection stops.
        val activo = _isPresenterModeActive.value || _isFullscreen.value
        val esCulto = _projectionSourceMode.value == ProjectionSourceMode.CULTO_COMPLETO
        if (!activo || !esCulto) return
        val items = listaCulto.value
        if (items.isEmpty()) {
            stopProjection()
            return
        }
        val previas = _projectionSlides.value
        val idxActual = _currentSlideIndex.value
        val actual = previas.getOrNull(idxActual)
        val nuevas = buildCultoProjectionSlides(items)
        _projectionSlides.value = nuevas
        // Picks which slide to show after a rebuild. A portada goes to the first portada in the
        // new list, or 0 if there is none. A special slide is found by its itemInstanceId, and
        // stays at the old index if that id is missing. Himno slides and an out-of-range old index
        // keep the raw number. The final coerceIn clamps it, so index 9 with 6 new slides becomes
        // 5.
        val nuevoIndice = when (actual) {
            is ProjectionSlide.PortadaSlide ->
                nuevas.indexOfFirst { it is ProjectionSlide.PortadaSlide }.takeIf { it >= 0 } ?: 0
            is ProjectionSlide.SpecialSlide -> {
                val idItem = actual.itemInstanceId
                if (idItem != null) {
                    nuevas.indexOfFirst {
                        it is ProjectionSlide.SpecialSlide && it.itemInstanceId == idItem
                    }.takeIf { it >= 0 } ?: idxActual
                } else {
                    idxActual
                }
            }
            is ProjectionSlide.HimnoSlide -> idxActual
            null -> idxActual
        }.coerceIn(0, maxOf(0, nuevas.size - 1))
        _currentSlideIndex.value = nuevoIndice
        _fullscreenPageIndex.value = nuevoIndice
    }

    /**
     * Cierra la sesión de proyección.
     */
    fun stopProjection() {
        // Slides, index and source mode are left as they were, so a later start replaces them
        // entirely.
        _isPresenterModeActive.value = false
        _isExternalWindowActive.value = false
        _isFullscreen.value = false
        _isBlackout.value = false
    }

    // Métodos de pantalla completa; delegan en los métodos de proyección.
    fun toggleFullscreen() {
        // When nothing is projected this starts projecting the selected himno; otherwise any
        // projection stops.
        if (!_isPresenterModeActive.value && !_isFullscreen.value) {
            startHimnoProjection()
        } else {
            stopProjection()
        }
    }

    fun exitFullscreen() {
        stopProjection()
    }

    /** «Consola de Operador»: deja la pantalla completa de la app; la proyección sigue activa. */
    fun showPresenterConsole() {
        _isFullscreen.value = false
    }

    fun nextFullscreenPage() {
        nextSlide()
    }

    fun prevFullscreenPage() {
        prevSlide()
    }

    fun setFullscreenPage(page: Int) {
        setSlideIndex(page)
    }

    /** Avanza al siguiente slide. */
    fun nextSlide() {
        val total = _projectionSlides.value.size
        // Stops at the last slide. Both indices are always moved together so presenter and
        // fullscreen views agree.
        if (total > 0 && _currentSlideIndex.value < total - 1) {
            val n = _currentSlideIndex.value + 1
            _currentSlideIndex.value = n
            _fullscreenPageIndex.value = n
        }
    }

    /** Retrocede al slide anterior. */
    fun prevSlide() {
        if (_currentSlideIndex.value > 0) {
            val p = _currentSlideIndex.value - 1
            _currentSlideIndex.value = p
            _fullscreenPageIndex.value = p
        }
    }

    /** Navega directamente a un índice de slide. */
    fun setSlideIndex(index: Int) {
        val total = _projectionSlides.value.size
        // Out-of-range pages, including any page when the list is empty, are ignored.
        if (index in 0 until total) {
            _currentSlideIndex.value = index
            _fullscreenPageIndex.value = index
        }
    }

    /** Alterna la pantalla en negro del proyector. */
    fun toggleBlackout() {
        _isBlackout.value = !_isBlackout.value
    }

    /** Abre o cierra la ventana del público independientemente. */
    fun toggleExternalWindow() {
        _isExternalWindowActive.value = !_isExternalWindowActive.value
    }

    // ── Acciones: Favoritos ───────────────────────────────────────────────────
    fun toggleFavorito(himnoId: Int) {
        repository.toggleFavorito(himnoId)
    }

    fun toggleFavoritoCurrentHimno() {
        val id = _selectedHimno.value?.id ?: return
        repository.toggleFavorito(id)
    }

    // ── Acciones: Lista de Culto ──────────────────────────────────────────────
    fun agregarHimnoAListaCulto(himno: Himno) {
        // The returned instance id is captured for undo. Undo then removes exactly this entry,
        // even if the same himno was added twice.
        val instanceId = repository.agregarAListaCulto(himno)
        rebuildCultoProjectionSlidesIfActive()
        showNotice("«${himno.nombre}» añadido al orden del culto.", actionLabel = "Deshacer") {
            repository.removerDeListaCulto(instanceId)
            rebuildCultoProjectionSlidesIfActive()
        }
    }

    fun agregarCurrentHimnoAListaCulto() {
        _selectedHimno.value?.let(::agregarHimnoAListaCulto)
    }

    fun agregarEspecialAListaCulto(specialSlide: SpecialSlide) {
        val instanceId = repository.agregarEspecialAListaCulto(specialSlide)
        rebuildCultoProjectionSlidesIfActive()
        showNotice("Diapositiva «${specialSlide.title}» añadida al culto.", actionLabel = "Deshacer") {
            repository.removerDeListaCulto(instanceId)
            rebuildCultoProjectionSlidesIfActive()
        }
    }

    /** Carga una estructura base con 5 diapositivas especiales para facilitar el armado del culto. */
    fun cargarPlantillaDominical() {
        // The previous list is kept before clearing so undo can bring it back. Undo first clears
        // the template, then restores the old list only if there was one.
        val anteriores = repository.limpiarListaCulto()
        listOf(
            SpecialSlides.ORACION,
            SpecialSlides.LECTURA_BIBLICA,
            SpecialSlides.ESTUDIO_BIBLICO,
            SpecialSlides.SANTA_CENA,
            SpecialSlides.OFRENDA
        ).forEach { repository.agregarEspecialAListaCulto(it) }
        rebuildCultoProjectionSlidesIfActive()
        showNotice(
            "Se cargó la plantilla dominical estándar (5 momentos de liturgia).",
            actionLabel = "Deshacer"
        ) {
            repository.limpiarListaCulto()
            if (anteriores.isNotEmpty()) repository.restaurarListaCulto(anteriores)
            rebuildCultoProjectionSlidesIfActive()
        }
    }

    fun removerItemDeCulto(instanceId: Long) {
        // The title is read before removal because the item is gone afterwards. The undo notice is
        // shown only when something was actually removed and had a title.
        val titulo = listaCulto.value.find { it.instanceId == instanceId }?.title
        val removido = repository.removerDeListaCulto(instanceId)
        rebuildCultoProjectionSlidesIfActive()
        if (removido != null && titulo != null) {
            showNotice("Se quitó «$titulo» del culto.", actionLabel = "Deshacer") {
                repository.restaurarEnListaCulto(removido)
                rebuildCultoProjectionSlidesIfActive()
            }
        }
    }

    fun moverItemCulto(instanceId: Long, offset: Int) {
        repository.moverItemListaCulto(instanceId, offset)
        rebuildCultoProjectionSlidesIfActive()
    }

    fun actualizarEncargado(instanceId: Long, encargado: String?) {
        repository.actualizarEncargado(instanceId, encargado)
        rebuildCultoProjectionSlidesIfActive()
    }

    /**
     * Pinta de inmediato los fondos que ya estén en la caché del repositorio
     * (descargados en esta o en sesiones anteriores), sin tocar la red.
     */
    private fun hydrateRecursosFromCache() {
        // Works on a copy and publishes only if some key changed. An empty cache never overwrites
        // a list already loaded.
        val actuales = _recursosDiapositivas.value.toMutableMap()
        var modificado = false
        SlideResourceSpecs.ALL.forEach { spec ->
            val cache = repository.recursosEnCache(spec.codigo, spec.categoria)
            if (cache.isNotEmpty() && actuales[spec.cacheKey] != cache) {
                actuales[spec.cacheKey] = cache
                modificado = true
            }
        }
        if (modificado) _recursosDiapositivas.value = actuales
    }

    /**
     * Guarda en la caché del repositorio las imágenes completas de los fondos
     * seleccionados (portada y diapositivas especiales del culto).
     */
    private suspend fun ensureSelectedImagesCached() {
        // Special slides use their slide id as the key, the same key buildCultoProjectionSlides
        // resolves with.
        resolveSlideFullUrl(SlideResourceSpecs.PORTADA.cacheKey, _selectedPortada.value)
            ?.let { repository.cacheImage(it) }
        listaCulto.value
            .filterIsInstance<LiturgiaItem.SpecialSlideItem>()
            .forEach { specialItem ->
                resolveSlideFullUrl(specialItem.specialSlide.id.toString(), specialItem.fondo)
                    ?.let { repository.cacheImage(it) }
            }
    }

    // ── Acciones: Fondos por sección ─────────────────────────────────────────

    /** Recursos de fondo para la sección [codigo]; usa caché si ya están cargados. */
    fun fetchRecursosDiapositivas(codigo: String, categoria: String? = null) {
        // A blank codigo falls back to categoria as the map key, or "default" when categoria is
        // null too. The repository then receives null instead of the blank codigo.
        val cacheKeyStr = if (codigo.isBlank()) (categoria ?: "default") else codigo
        val cache = repository.recursosEnCache(codigo.takeIf { it.isNotBlank() }, categoria)
        // Cached resources are shown immediately; the network refresh below may replace them.
        if (cache.isNotEmpty()) {
            _recursosDiapositivas.value = _recursosDiapositivas.value + (cacheKeyStr to cache)
        }
        // The previous error for this key is cleared and the key is marked loading before the job
        // starts, so the UI never shows both states from different attempts.
        _recursosErrors.value = _recursosErrors.value - cacheKeyStr
        _recursosLoadingKeys.value = _recursosLoadingKeys.value + cacheKeyStr

        // A newer request for the same key cancels the older one so a late response cannot
        // overwrite the newer result. The new job clears the loading flag, and the cancelled job
        // never reaches the cleanup below.
        recursosJobs[cacheKeyStr]?.cancel()
        recursosJobs[cacheKeyStr] = scope.launch {
            val codigoSanitizado = codigo.takeIf { it.isNotBlank() }
            val resultado = repository.refrescarRecursosDiapositivas(codigoSanitizado, categoria)
            val ex = resultado.exceptionOrNull()
            if (ex == null) {
                val recursos = resultado.getOrThrow()
                // An empty response never replaces a list already shown. The error text is set
                // only when there is nothing to show for this key, and the failure branch below
                // follows the same rule.
                if (recursos.isNotEmpty()) {
                    _recursosDiapositivas.value = _recursosDiapositivas.value + (cacheKeyStr to recursos)
                    // Aplicar fondos recién descargados sin reiniciar la presentación.
                    rebuildCultoProjectionSlidesIfActive()
                } else if (_recursosDiapositivas.value[cacheKeyStr].isNullOrEmpty()) {
                    // Respuesta válida pero vacía y sin caché: distinguir de "cargando".
                    _recursosErrors.value =
                        _recursosErrors.value + (cacheKeyStr to "El servidor no devolvió fondos para esta sección.")
                }
            } else if (_recursosDiapositivas.value[cacheKeyStr].isNullOrEmpty()) {
                // Si ya hay recursos en caché, se muestran en silencio y el refresco falla sin molestar.
                _recursosErrors.value =
                    _recursosErrors.value + (cacheKeyStr to ApiErrors.friendlyMessage(ex))
            }
            // The key leaves the loading set after both success and failure.
            _recursosLoadingKeys.value = _recursosLoadingKeys.value - cacheKeyStr
            recursosJobs.remove(cacheKeyStr)
        }
    }

    fun setIncludePortadaInProjection(include: Boolean) {
        if (_includePortadaInProjection.value == include) return
        _includePortadaInProjection.value = include
        preferences.includePortadaInProjection = include
        rebuildCultoProjectionSlidesIfActive()
    }

    // ── Acciones: Portadas ────────────────────────────────────────────────────
    fun seleccionarPortada(portadaId: String?, thumbnailUrl: String? = null) {
        // Blank ids or thumbnails are stored as null, which clears the selection.
        val cleanId = portadaId?.trim()?.takeIf { it.isNotBlank() }
        val cleanThumb = thumbnailUrl?.trim()?.takeIf { it.isNotBlank() }
        _selectedPortada.value = cleanId
        _selectedPortadaThumbnail.value = cleanThumb
        preferences.selectedPortadaId = cleanId
        preferences.selectedPortadaThumbnail = cleanThumb
        rebuildCultoProjectionSlidesIfActive()
        if (cleanId != null) {
            scope.launch {
                resolveSlideFullUrl(SlideResourceSpecs.PORTADA.cacheKey, cleanId)
                    ?.let { repository.cacheImage(it) }
            }
        }
    }

    fun seleccionarFondoEspecial(instanceId: Long, fondoId: String?) {
        // The slide id is looked up by instance to pick the resource key for caching the chosen
        // background.
        val targetSlideId =
            listaCulto.value
                .filterIsInstance<LiturgiaItem.SpecialSlideItem>()
                .find { it.instanceId == instanceId }
                ?.specialSlide?.id
        repository.seleccionarFondoEspecial(instanceId, fondoId)
        rebuildCultoProjectionSlidesIfActive()
        val cleanFondoId = fondoId?.trim()?.takeIf { it.isNotBlank() }
        if (cleanFondoId != null && targetSlideId != null) {
            scope.launch {
                resolveSlideFullUrl(targetSlideId.toString(), cleanFondoId)
                    ?.let { repository.cacheImage(it) }
            }
        }
    }

    /**
     * Descarga los fondos de diapositivas al almacenamiento local para
     * proyectar sin internet.
     */
    fun sincronizarFondosOffline() {
        // A second request while syncing is ignored.
        if (_offlineSyncState.value is OfflineSyncState.Syncing) return
        offlineSyncJob?.cancel()
        offlineSyncJob = scope.launch {
            // total 0 marks the phase before the repository reports progress.
            _offlineSyncState.value = OfflineSyncState.Syncing(completed = 0, total = 0)
            val resultado = repository.prefetchSlideResources { done, total ->
                _offlineSyncState.value = OfflineSyncState.Syncing(completed = done, total = total)
            }
            // State returns to Idle before the result is handled. New files are applied to the
            // open culto projection.
            _offlineSyncState.value = OfflineSyncState.Idle
            hydrateRecursosFromCache()
            rebuildCultoProjectionSlidesIfActive()

            resultado.onSuccess { summary ->
                val modo =
                    if (isPortableMode) "carpeta portable (data)" else "PC local"
                // Nothing cached or downloaded plus a failed catalog is reported as having no
                // connection.
                val mensaje =
                    if (summary.totalCachedOrDownloaded == 0 && summary.catalogsFailed > 0) {
                        "Sin conexión para descargar fondos nuevos."
                    } else if (summary.imagesFailed == 0) {
                        "Fondos guardados en $modo: ${summary.imagesDownloaded} nuevos, " +
                            "${summary.imagesAlreadyCached} ya disponibles sin internet."
                    } else {
                        "Fondos en $modo: ${summary.totalCachedOrDownloaded} listos, " +
                            "${summary.imagesFailed} pendientes por red."
                    }
                showNotice(mensaje)
            }.onFailure { ex ->
                showNotice(ApiErrors.friendlyMessage(ex))
            }
            // Cleared so a later call does not cancel a finished job reference.
            offlineSyncJob = null
        }
    }

    /** Descarga los bytes de una imagen; null si falla. */
    suspend fun descargarThumbnail(url: String): ByteArray? =
        repository.descargarRecursosBytes(url).getOrNull()

    fun limpiarListaCulto() {
        val anteriores = repository.limpiarListaCulto()
        rebuildCultoProjectionSlidesIfActive()
        if (anteriores.isNotEmpty()) {
            showNotice(
                "Se vació el orden del culto (${anteriores.size} partes).",
                actionLabel = "Deshacer"
            ) {
                repository.restaurarListaCulto(anteriores)
                rebuildCultoProjectionSlidesIfActive()
            }
        }
    }

    // ── Acciones: Aviso unificado ─────────────────────────────────────────────
    fun showNotice(
        message: String,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null
    ) {
        // Each notice gets a fresh id, so repeating the same message still produces a new value. A
        // new notice replaces the current one along with its undo action.
        _userNotice.value = UserNotice(noticeIdGen.incrementAndGet(), message, actionLabel, onAction)
    }

    fun dismissNotice() {
        _userNotice.value = null
    }

    // ── Acciones: Atajos ──────────────────────────────────────────────────────
    fun openShortcutsDialog() {
        _showShortcutsDialog.value = true
    }

    fun closeShortcutsDialog() {
        _showShortcutsDialog.value = false
    }

    /** Fuerza la descarga fresca del catálogo de himnos desde el servidor. */
    fun refreshCatalog() {
        scope.launch {
            // A notice is shown only when the refresh reports success.
            if (repository.refreshHimnosFromServer()) {
                showNotice("Catálogo de himnos sincronizado con éxito.")
            }
        }
    }

    // ── Acciones: Generación de presentación ──────────────────────────────────
    fun dismissGenerationState() {
        _generationState.value = GenerationState.Idle
    }

    /** Cancela una generación de PPTX en curso. */
    fun cancelGeneration() {
        // The state is reset right away instead of waiting for the job to observe cancellation.
        // The notice is shown even when no generation was running.
        generationJob?.cancel()
        generationJob = null
        _generationState.value = GenerationState.Idle
        showNotice("Generación de presentación cancelada.")
    }

    /**
     * Genera el .pptx y lo guarda en [targetFile] (elegido por el usuario);
     * si la escritura queda bloqueada, lo guarda en la carpeta de datos.
     * La generación corre en el scope del ViewModel (cancelable).
     */
    fun generarPresentacionPptx(targetFile: File, usuario: String = "Invitado") {
        val items = listaCulto.value
        if (items.isEmpty()) {
            _generationState.value =
                GenerationState.Error("Agrega al menos un himno o diapositiva al orden del culto.")
            return
        }
        // The folder is remembered as soon as the user picks it, even if generation later fails.
        preferences.lastSaveDirectory = targetFile.parentFile
        // The ratio is read once at launch, so toggling it during generation does not change this
        // file or the reported aspectRatioUsed.
        val usedAspectRatio = if (_aspectRatio16x9.value) "16:9" else "4:3"
        _generationState.value =
            GenerationState.Generating("Conectando con el servidor y componiendo diapositivas...")

        // Only one generation runs at a time; starting another cancels the previous one.
        generationJob?.cancel()
        generationJob = scope.launch {
            var resultado = repository.generarPptx(
                items, targetFile, usedAspectRatio, usuario, _selectedPortada.value
            )
            // The repository is retried once, only for FileNotFoundException or
            // AccessDeniedException. It writes to storageDirectory/presentaciones with the same
            // file name, and the success message below detects this case by comparing paths.
            if (resultado.isFailure && isBlockedWriteError(resultado.exceptionOrNull())) {
                // Si la carpeta elegida bloquea la escritura, rescatar el
                // archivo dentro de la carpeta de datos de Celeste.
                val rescuePath = File(
                    File(repository.storageDirectory, "presentaciones"),
                    targetFile.name
                )
                resultado = repository.generarPptx(
                    items, rescuePath, usedAspectRatio, usuario, _selectedPortada.value
                )
            }
            resultado
                .onSuccess { archivoFinal ->
                    _generationState.value = GenerationState.Success(
                        file = archivoFinal,
                        message = if (archivoFinal.absolutePath == targetFile.absolutePath) {
                            "Presentación descargada exitosamente en:\n${archivoFinal.absolutePath}"
                        } else {
                            "Tu antivirus bloqueó la carpeta elegida, así que se guardó en " +
                                "la carpeta de datos de Celeste:\n${archivoFinal.absolutePath}\n\n" +
                                "Ábrela con «Mostrar en Carpeta» y muévela a donde la necesites."
                        },
                        aspectRatio = usedAspectRatio
                    )
                }
                .onFailure { ex ->
                    _generationState.value = GenerationState.Error(ApiErrors.friendlyMessage(ex))
                }
        }
    }

    /** Errores de escritura por carpeta bloqueada o sin permisos. */
    private fun isBlockedWriteError(error: Throwable?): Boolean =
        error is FileNotFoundException ||
            error is AccessDeniedException

    /** Nombre sugerido para el guardado: Culto_Dominical_yyyy-MM-dd.pptx */
    fun defaultPptxFileName(): String {
        // A new SimpleDateFormat per call, since instances are not thread-safe. It uses the
        // default time zone.
        val formato = SimpleDateFormat("yyyy-MM-dd")
        val fecha = formato.format(Date())
        return "Culto_Dominical_$fecha.pptx"
    }

    /** Última carpeta usada para guardar presentaciones (si existe). */
    fun lastSaveDirectory(): File? = preferences.lastSaveDirectory

    // ── Cleanup ──────────────────────────────────────────────────────────────
    /** Al cerrar la aplicación: guarda preferencias y cancela trabajo de fondo. */
    fun onClose() {
        // Jobs are cancelled first, then preferences are flushed, the repository is shut down, and
        // the scope is cancelled last.
        generationJob?.cancel()
        offlineSyncJob?.cancel()
        preferences.flush()
        repository.shutdown()
        scope.cancel()
    }
}
